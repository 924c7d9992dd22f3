// Stand-in for the maker's PakBus library: reads the device's settings; their descriptions come from the
// device description, and settings that it doesn't describe are left out.
package com.calrivik.pakbus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DevconfigGetSettingsTran extends TransactionBase {
    private final DevconfigGetSettingsClient client;
    private final DevconfigDeviceDesc device;
    private final List<DevconfigSetting> settings = new ArrayList<>();

    public DevconfigGetSettingsTran(DevconfigGetSettingsClient client, DevconfigDeviceDesc device) {
        this.client = client;
        this.device = device;
    }

    public List<DevconfigSetting> get_settings() {
        return settings;
    }

    @Override
    int request_type() {
        return Protocol.SETTINGS_GET;
    }

    @Override
    void write_request(Packet body) {
    }

    @Override
    void on_response(Packet body) throws IOException {
        int result = body.read_uint1();
        for (int n = result == 0 ? body.read_uint2() : 0; n > 0; n--) {
            DevconfigSettingDesc desc = device.find(body.read_uint2());
            boolean read_only = body.read_bool();
            List<String> values = new ArrayList<>();
            for (int v = body.read_uint2(); v > 0; v--) values.add(body.read_string());
            if (desc == null) continue;
            DevconfigSetting setting = new DevconfigSetting(desc);
            setting.read_only = read_only;
            setting.set_values(values);
            settings.add(setting);
        }
        finish();
        call(() -> client.on_complete(this, result));
    }

    @Override
    void on_failure(int reason) {
        finish();
        call(() -> client.on_complete(this, code(GetProgStatsTran.CODES, reason)));
    }
}
