/*
 * Started service that queues file control transactions on the station's datalogger from intent
 * extras and reports their outcome. onStartCommand reads an action code with either one fileName
 * or, for action 4, numFiles plus fileName_0, fileName_1 and so on. on_complete turns each
 * transaction's result code into a localized message and passes it to the static
 * fileActionListener. Binding is not supported.
 */
package com.calrivik.loggerlink;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calrivik.pakbus.FileControlClient;
import com.calrivik.pakbus.FileControlTran;

public class FileControlService extends ConnectedService implements FileControlClient {

    /* Listener that receives the result of the file actions */
    public static FileActionListenerInterface fileActionListener;
    /**
     * Transactions still pending for an action 4 request; stays 0 for other actions.
     */
    int numFiles = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system delivers a null intent when it restarts a sticky service, so the service
        // stops and asks not to be restarted again.
        if (intent == null) { // restarted by the system without the file actions
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        String fileName = intent.getExtras().getString("fileName");
        int action = intent.getExtras().getInt("action");
        try {
            if (action == 4) {
                // Queue a transaction for each of the listed files
                numFiles = intent.getExtras().getInt("numFiles");
                for (int i = 0; i < numFiles; i++) {
                    fileName = intent.getExtras().getString("fileName_" + i);
                    // Each transaction gets this service as its client, so each one calls back
                    // into on_complete.
                    Station.getInstance().datalogger.add_transaction(new FileControlTran(this, action, fileName));
                }
            } else {
                Station.getInstance().datalogger.add_transaction(new FileControlTran(this, action, fileName));
            }
        } catch (Exception e) {
            Station.getInstance().writeExceptionToLog(this, "Error in Code", e);
            stopSelf();
        }
        return Service.START_STICKY;
    }

    @Override
    public void on_complete(FileControlTran t, int file_control_err_code, int action) {
        String error = "";
        // Code 1 leaves the message empty, codes 2 to 13 map to specific strings, and any other
        // code gives the generic unknown-error text.
        switch (file_control_err_code) {
            case 1:
                break;
            case 2:
                error = getString(R.string.invalid_response);
                break;
            case 3:
                error = getString(R.string.connection_failed);
                break;
            case 4:
                error = getString(R.string.port_failed);
                break;
            case 5:
                error = getString(R.string.comm_timeout);
                break;
            case 6:
                error = getString(R.string.unroutable);
                break;
            case 7:
                error = getString(R.string.invalid_security);
                break;
            case 8:
                error = getString(R.string.invalid_filename);
                break;
            case 9:
                error = getString(R.string.invalid_command);
                break;
            case 10:
                error = getString(R.string.no_storage);
                break;
            case 11:
                error = getString(R.string.root_dir_full);
                break;
            case 12:
                error = getString(R.string.encryption_required);
                break;
            case 13:
                error = getString(R.string.invalid_encryption_key);
                break;
            default:    //unknown error
                error = getString(R.string.unknown_error);
                break;
        }

        // With numFiles 3, completions count it down to 2, 1 and 0, and only the third reaches the
        // listener, carrying that last transaction's message. Other actions keep numFiles at 0 and
        // report at once.
        if (numFiles > 0)
            numFiles -= 1;

        if (numFiles == 0 && fileActionListener != null)
            fileActionListener.OnActionComplete(error, action);

        stopSelf();  // Stop service after finishing the Transaction

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
