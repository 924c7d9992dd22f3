// Stand-in for the maker's PakBus library: writes settings to the device, all or none.
package com.calrivik.pakbus;

import java.io.IOException;
import java.util.List;

public class DevconfigSetSettingsTran extends TransactionBase {
    private final DevconfigSetSettingsClient client;
    private final List<DevconfigSetting> settings;

    public DevconfigSetSettingsTran(DevconfigSetSettingsClient client, List<DevconfigSetting> settings) {
        this.client = client;
        this.settings = settings;
    }

    @Override
    int request_type() {
        return Protocol.SETTINGS_SET;
    }

    @Override
    void write_request(Packet body) {
        body.add_uint2(settings.size());
        for (DevconfigSetting setting : settings) {
            body.add_uint2(setting.desc.identifier);
            List<String> values = setting.get_values();
            body.add_uint2(values.size());
            for (String value : values) body.add_string(value);
        }
    }

    @Override
    void on_response(Packet body) throws IOException {
        int result = body.read_uint1();
        finish();
        call(() -> client.on_complete(this, result == 0 ? 0 : 10 + result));
    }

    @Override
    void on_failure(int reason) {
        finish();
        call(() -> client.on_complete(this, code(GetProgStatsTran.CODES, reason)));
    }
}
