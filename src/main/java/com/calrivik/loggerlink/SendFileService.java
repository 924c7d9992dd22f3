/*
 * Background service that uploads one or more files to the datalogger. onStartCommand queues
 * destination and source name pairs. It then either sends the first file or first queues
 * file-control command 7 and tells the listener StoppingProgram, and that command's completion
 * starts the sending. Each finished upload starts the next pair, queues command 1 on the sent file
 * when compile is set, or reports the outcome through the static sendFileListener and stops the
 * service. Progress and results arrive through on_progress and the two on_complete callbacks.
 */
package com.calrivik.loggerlink;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.calrivik.pakbus.FileControlClient;
import com.calrivik.pakbus.FileControlTran;
import com.calrivik.pakbus.SendFileClient;
import com.calrivik.pakbus.SendFileTran;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class SendFileService extends ConnectedService implements SendFileClient, FileControlClient {
    /**
     * Static, so whichever component sets it receives progress and results; every use checks for
     * null first.
     */
    public static FileTransferListenerInterface sendFileListener = null;
    boolean compile;
    String destFileName;
    /**
     * Flattened pairs: a destination name followed by its source path, so numFiles 2 yields four
     * entries. SendFile consumes two entries at a time.
     */
    List<String> filesToSend;
    SendFileTran sendingFile = null;
    boolean stopProgram;
    /**
     * True only while the command queued for stopAndRun is outstanding; its completion clears it
     * and starts the first upload.
     */
    boolean stoppingProgram = false;

    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) { // restarted by the system without the files to send
            stopSelf();
            // A null intent carries no file list, so the service stops and asks not to be
            // recreated.
            return START_NOT_STICKY;
        }
        this.filesToSend = new ArrayList<>();
        int numFiles = intent.getExtras().getInt("numFiles");
        for (int i = 0; i < numFiles; i++) {
            this.filesToSend.add(intent.getExtras().getString("fileName_" + i));
            this.filesToSend.add(intent.getExtras().getString("fullFileName_" + i));
        }
        this.compile = intent.getExtras().getBoolean("compile");
        this.stopProgram = intent.getExtras().getBoolean("stopAndRun");
        if (this.stopProgram) {
            try {
                // Command 7 with an empty file name is sent before any upload, and sending waits
                // for its on_complete.
                Station.getInstance().datalogger.add_transaction(new FileControlTran(this, 7, ""));
                this.stoppingProgram = true;
                if (sendFileListener != null) {
                    sendFileListener.StoppingProgram();
                }
            } catch (Exception e) {
                Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
                stopSelf();
            }
        } else {
            SendFile();
        }
        return START_STICKY;
    }

    private void SendFile() {
        // Needs a full pair; with fewer than two entries left, nothing is sent and the service
        // stops.
        if (this.filesToSend.size() > 1) {
            this.destFileName = this.filesToSend.get(0);
            this.filesToSend.remove(0);
            String sourceFileName = this.filesToSend.get(0);
            this.filesToSend.remove(0);
            try {
                if (this.sendingFile != null) {
                    this.sendingFile.close();
                    this.sendingFile = null;
                }
                // A missing source file makes FileInputStream throw; the error is logged and the
                // service stops.
                this.sendingFile = new SendFileTran(this, new FileInputStream(sourceFileName), this.destFileName);
                Station.getInstance().datalogger.add_transaction(this.sendingFile);
            } catch (Exception e) {
                Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
                stopSelf();
            }
        } else {
            stopSelf();
        }
    }

    /**
     * Forwards the byte counts with the current destination name and returns true to the
     * transaction.
     */
    public boolean on_progress(SendFileTran tran, int total, int sent) {
        if (sendFileListener != null) {
            sendFileListener.UpdateProgress(total, sent, this.destFileName);
        }
        return true;
    }

    public void on_complete(SendFileTran tran, int result) {
        String message;
        this.sendingFile = null;
        boolean sendingNext = false;
        // When compile is set, a successful upload is followed by command 1 on that destination
        // name. The final report then comes from the FileControlTran on_complete instead of from
        // here.
        if (this.compile && result == 0) {
            try {
                Station.getInstance().datalogger.add_transaction(new FileControlTran(this, 1, this.destFileName));
            } catch (Exception e) {
                Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
                stopSelf();
            }
        } else {
            switch (result) {
                case 0:
                    // If more pairs are queued, the next upload starts and the report and stopSelf
                    // below are skipped, so the service reports only after the last file.
                    if (this.filesToSend.size() > 0) {
                        sendingNext = true;
                    }
                    if (sendingNext) {
                        SendFile();
                    }
                    message = "";
                    break;
                case 1:
                    message = getString(R.string.connection_failed);
                    break;
                case 2:
                    message = getString(R.string.port_failed);
                    break;
                case 3:
                    message = getString(R.string.comm_timeout);
                    break;
                case 4:
                    message = getString(R.string.unroutable);
                    break;
                case 5:
                    message = getString(R.string.invalid_response);
                    break;
                case 7:
                    message = getString(R.string.invalid_security);
                    break;
                case 8:
                    message = getString(R.string.invalid_filename);
                    break;
                case 9:
                    message = getString(R.string.not_accessible);
                    break;
                // Result 10 maps to an empty message, as success does, but is still reported as
                // unsuccessful.
                case 10:
                    message = "";
                    break;
                case 11:
                    message = getString(R.string.no_storage);
                    break;
                case 12:
                    message = getString(R.string.read_file_failed);
                    break;
                case 14:
                    message = getString(R.string.root_dir_full);
                    break;
                case 15:
                    message = getString(R.string.encryption_required);
                    break;
                case 16:
                    message = getString(R.string.invalid_encryption_key);
                    break;
                default:
                    message = getString(R.string.unknown_error);
                    break;
            }
            if (!sendingNext) {
                if (sendFileListener != null) {
                    sendFileListener.FileTransferComplete(message, result == 0);
                }
                stopSelf();
            }
        }
    }

    /**
     * Uses its own result numbering: 1 is success with an empty message and 3 is connection
     * failed, whereas the upload callback uses 1 for that.
     */
    public void on_complete(FileControlTran tran, int result, int holdOff) {
        String message;
        switch (result) {
            case 1:
                message = "";
                break;
            case 2:
                message = getString(R.string.invalid_response);
                break;
            case 3:
                message = getString(R.string.connection_failed);
                break;
            case 4:
                message = getString(R.string.port_failed);
                break;
            case 5:
                message = getString(R.string.comm_timeout);
                break;
            case 6:
                message = getString(R.string.unroutable);
                break;
            case 7:
                message = getString(R.string.invalid_security);
                break;
            case 8:
                message = getString(R.string.invalid_filename);
                break;
            case 9:
                message = getString(R.string.invalid_command);
                break;
            case 10:
                message = getString(R.string.no_storage);
                break;
            case 11:
                message = getString(R.string.root_dir_full);
                break;
            case 12:
                message = getString(R.string.encryption_required);
                break;
            case 13:
                message = getString(R.string.invalid_encryption_key);
                break;
            default:
                message = getString(R.string.unknown_error);
                break;
        }
        // Success of the command queued in onStartCommand starts the uploads. With holdOff 0 they
        // start at once; otherwise they start after holdOff plus three seconds, so holdOff 5 waits
        // 8000 ms.
        if (this.stoppingProgram && result == 1) {
            this.stoppingProgram = false;
            if (holdOff == 0) {
                SendFile();
            } else if (this.stopProgram) {
                this.handleProgramSend = new Handler();
                this.handleProgramSend.removeCallbacks(this.compileComplete);
                this.handleProgramSend.postDelayed(this.compileComplete, (holdOff + 3) * 1000L);
            }
        } else {
            // Any other completion, including a failed first command or the command queued after a
            // compile upload, is reported with holdOff and ends the service.
            if (sendFileListener != null) {
                sendFileListener.OnActionComplete(message, holdOff);
            }
            stopSelf();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Releases an upload still in progress when the service is destroyed; errors from close
        // are ignored.
        if (this.sendingFile != null) {
            try {
                this.sendingFile.close();
            } catch (Exception e) {
            }
        }
    }

    private Handler handleProgramSend = null;
    /**
     * Posted on the handler after the hold-off delay; it sends the first queued pair.
     */
    private Runnable compileComplete = new Runnable() {

        public void run() {
            SendFile();
        }
    };
}
