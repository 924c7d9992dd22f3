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
    public static FileTransferListenerInterface sendFileListener = null;
    boolean compile;
    String destFileName;
    List<String> filesToSend;
    SendFileTran sendingFile = null;
    boolean stopProgram;
    boolean stoppingProgram = false;

    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int i, int i2) {
        if (intent == null) { // restarted by the system without the files to send
            stopSelf();
            return START_NOT_STICKY;
        }
        this.filesToSend = new ArrayList<>();
        int i3 = intent.getExtras().getInt("numFiles");
        for (int i4 = 0; i4 < i3; i4++) {
            this.filesToSend.add(intent.getExtras().getString("fileName_" + i4));
            this.filesToSend.add(intent.getExtras().getString("fullFileName_" + i4));
        }
        this.compile = intent.getExtras().getBoolean("compile");
        this.stopProgram = intent.getExtras().getBoolean("stopAndRun");
        if (this.stopProgram) {
            try {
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
        return 1;
    }

    private void SendFile() {
        if (this.filesToSend.size() > 1) {
            this.destFileName = this.filesToSend.get(0);
            this.filesToSend.remove(0);
            String str = this.filesToSend.get(0);
            this.filesToSend.remove(0);
            try {
                if (this.sendingFile != null) {
                    this.sendingFile.close();
                    this.sendingFile = null;
                }
                this.sendingFile = new SendFileTran(this, new FileInputStream(str), this.destFileName);
                Station.getInstance().datalogger.add_transaction(this.sendingFile);
            } catch (Exception e) {
                Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
                stopSelf();
            }
        } else {
            stopSelf();
        }
    }

    public boolean on_progress(SendFileTran sendFileTran, int i, int i2) {
        FileTransferListenerInterface fileTransferListenerInterface = sendFileListener;
        if (fileTransferListenerInterface != null) {
            fileTransferListenerInterface.UpdateProgress(i, i2, this.destFileName);
        }
        return true;
    }

    public void on_complete(SendFileTran sendFileTran, int i) {
        String str;
        this.sendingFile = null;
        boolean z = false;
        if (this.compile && i == 0) {
            try {
                Station.getInstance().datalogger.add_transaction(new FileControlTran(this, 1, this.destFileName));
            } catch (Exception e) {
                Station.getInstance().writeExceptionToLog(this, R.string.code_error, e);
                stopSelf();
            }
        } else {
            switch (i) {
                case 0:
                    if (this.filesToSend.size() > 0) {
                        z = true;
                    }
                    if (z) {
                        SendFile();
                    }
                    str = "";
                    break;
                case 1:
                    str = getString(R.string.connection_failed);
                    break;
                case 2:
                    str = getString(R.string.port_failed);
                    break;
                case 3:
                    str = getString(R.string.comm_timeout);
                    break;
                case 4:
                    str = getString(R.string.unroutable);
                    break;
                case 5:
                    str = getString(R.string.invalid_response);
                    break;
                case 7:
                    str = getString(R.string.invalid_security);
                    break;
                case 8:
                    str = getString(R.string.invalid_filename);
                    break;
                case 9:
                    str = getString(R.string.not_accessible);
                    break;
                case 10:
                    str = "";
                    break;
                case 11:
                    str = getString(R.string.no_storage);
                    break;
                case 12:
                    str = getString(R.string.read_file_failed);
                    break;
                case 14:
                    str = getString(R.string.root_dir_full);
                    break;
                case 15:
                    str = getString(R.string.encryption_required);
                    break;
                case 16:
                    str = getString(R.string.invalid_encryption_key);
                    break;
                default:
                    str = getString(R.string.unknown_error);
                    break;
            }
            if (!z) {
                FileTransferListenerInterface fileTransferListenerInterface = sendFileListener;
                if (fileTransferListenerInterface != null) {
                    if (i == 0) {
                        z = true;
                    }
                    fileTransferListenerInterface.FileTransferComplete(str, z);
                }
                stopSelf();
            }
        }
    }

    public void on_complete(FileControlTran fileControlTran, int i, int i2) {
        String str;
        switch (i) {
            case 1:
                str = "";
                break;
            case 2:
                str = getString(R.string.invalid_response);
                break;
            case 3:
                str = getString(R.string.connection_failed);
                break;
            case 4:
                str = getString(R.string.port_failed);
                break;
            case 5:
                str = getString(R.string.comm_timeout);
                break;
            case 6:
                str = getString(R.string.unroutable);
                break;
            case 7:
                str = getString(R.string.invalid_security);
                break;
            case 8:
                str = getString(R.string.invalid_filename);
                break;
            case 9:
                str = getString(R.string.invalid_command);
                break;
            case 10:
                str = getString(R.string.no_storage);
                break;
            case 11:
                str = getString(R.string.root_dir_full);
                break;
            case 12:
                str = getString(R.string.encryption_required);
                break;
            case 13:
                str = getString(R.string.invalid_encryption_key);
                break;
            default:
                str = getString(R.string.unknown_error);
                break;
        }
        if (this.stoppingProgram && i == 1) {
            this.stoppingProgram = false;
            if (i2 == 0) {
                SendFile();
            } else if (this.stopProgram) {
                this.handleProgramSend = new Handler();
                this.handleProgramSend.removeCallbacks(this.compileComplete);
                this.handleProgramSend.postDelayed(this.compileComplete, (long) ((i2 + 3) * 1000));
            }
        } else {
            FileTransferListenerInterface fileTransferListenerInterface = sendFileListener;
            if (fileTransferListenerInterface != null) {
                fileTransferListenerInterface.OnActionComplete(str, i2);
            }
            stopSelf();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        SendFileTran sendFileTran = this.sendingFile;
        if (sendFileTran != null) {
            try {
                sendFileTran.close();
            } catch (Exception e) {
            }
        }
    }

    private Handler handleProgramSend = null;
    private Runnable compileComplete = new Runnable() {

        public void run() {
            SendFileService.this.SendFile();
        }
    };
}
