package com.zallatia.unimag.autoconfig;

import android.content.Context;
import android.os.Build;

import com.zallatia.unimag.command.Command;
import com.zallatia.unimag.command.CommandExecutor;
import com.zallatia.unimag.command.CommandSender;
import com.zallatia.unimag.command.impl.GetSettingCommand;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.AudioHelper;
import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.ConfigFileUtil;
import com.zallatia.unimag.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;

/** 
 * Public AutoConfig Class and Interface
 * 
 * This class controls the entire process of Auto Config, 
 * and reports back the progress to the calling class.
 */

public class AutoConfig extends Thread {
    public static final String	LOG_TAG	= "AutoConfig";
    /**
     * Static, so each new AutoConfig replaces the client that every instance reports to, including
     * threads already running.
     */
    private static AutoConfigClient client = null;
    /**
     * Kept when reflection fails or the value is missing; this default matches no maker below, so
     * the base ConfigHelper is used.
     */
    private static String manufacturer = "Unknown Manufacturer";
    private static String model = "Unknown Model";
    static {
        // Any reflection failure leaves the defaults above. The fields are static, so the Build
        // instance passed to get is ignored.
        try {
            final Class<Build> build = Build.class;
            Field field;
            field = build.getField("MANUFACTURER");
            manufacturer  = (String)field.get(new Build());
            field = build.getField("MODEL");
            model = (String)field.get(new Build());
        } catch (final SecurityException e1) {
            e1.printStackTrace();
        } catch (final NoSuchFieldException e1) {
            e1.printStackTrace();
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
        }
    }
    private Context context;
    private Object mutex;
    private Object recordMutex = new Object();
    
    private Object playMutex = new Object();
    
    private ConfigHelper configHelper;
    private boolean askedToBeStopped = false;
    private WaveformParser waveformParser;
    public AutoConfig(AutoConfigClient outerClient, Context context, Object mutex) {
        AutoConfig.client = outerClient;
        this.context = context;
        this.mutex = mutex;
        // Build values can be null, so test before calling equalsIgnoreCase. Matching ignores
        // case; any maker not listed gets the base ConfigHelper.
        if(AutoConfig.manufacturer != null ){
            if(manufacturer.equalsIgnoreCase("Samsung")){

                configHelper = new SamsungConfigHelper(AutoConfig.manufacturer, AutoConfig.model);
            }
            else if(manufacturer.equalsIgnoreCase("LGE")){

                configHelper = new LGEConfigHelper(AutoConfig.manufacturer, AutoConfig.model);

            }
            else if(manufacturer.equalsIgnoreCase("Motorola")){

                configHelper = new MotorolaConfigHelper(AutoConfig.manufacturer, AutoConfig.model);
            }
	    else if(manufacturer.equalsIgnoreCase("Toshiba")) {
                configHelper = new ToshibaConfigHelper(AutoConfig.manufacturer, AutoConfig.model);
            }
            else{
                configHelper = new ConfigHelper(AutoConfig.manufacturer, AutoConfig.model);
            }
        } else {
            configHelper = new ConfigHelper(AutoConfig.manufacturer, AutoConfig.model);
        }
        this.setName("AutoConfig");
    }

    public ConfigParameter getSavedConfig() {
        return ConfigFileUtil.getConfigFromSavedFile(context);
    }
    
    /**
     * With forceConfig false, a saved configuration is reported at once on the calling thread and
     * no thread starts. A Thread can be started only once, so a second call that reaches start
     * throws IllegalThreadStateException.
     */
    public void startAutoConfig(boolean forceConfig) {
        
        if(forceConfig) {
            this.start();
        } else {
            //Check if there is a Config File Saved
            ConfigParameter config = ConfigFileUtil.getConfigFromSavedFile(context);
            if(config != null) {
                //Config Found
               client.reportConfig(config);
            } else {
                //start auto config
                this.start();
            }
        }
    }
    
    /**
     * The volume is raised only around the search and restored when configUniMag returns, whatever
     * its result.
     */
    public void run() {
        askedToBeStopped = false;
        
        //Pre-check of the device by constructing an AudioHelper
        AudioHelper audioHelper = null;
        try {
            audioHelper = new AudioHelper(context);
        } catch (InvalidParameterException e) {
        }
        // If AudioHelper cannot be built, the thread ends without changing the volume or calling
        // the client.
        if (audioHelper == null)
            return;
        
        audioHelper.setVolume();

        configUniMag();
        
        audioHelper.resetVolume();
        
        Log.d(LOG_TAG, "MainThread is done. Notify the calling thread.");

        if (mutex != null) {
            try {
                mutex.notifyAll();
            } catch (final IllegalMonitorStateException ex) {
            }
        }
    }
    
    /**
     * Baud rate is the outer loop, then output frequency, then input frequency, in the order
     * ConfigHelper's queues give. The first combination whose GetSetting response is well formed
     * is saved and reported. When every combination fails, or after safeStop, the client gets
     * null.
     */
    private void configUniMag () {

        Log.i(LOG_TAG, "Start to configure " + model + " by " + manufacturer);
        
        int baudRate = 0;
        int outputFrequency = 0;
        int inputFrequency = 0;
        
        int lastBaudRate = 0;
        int lastOutputFrequency = 0;
        
        //Setup Baud Rate First
        //==============================================================
        while ((baudRate = configHelper.getNextBaudRate()) != 0) {
            
            Log.i(LOG_TAG, "AutoConfig: Trying baud rate [" + baudRate + "]");
            
            // The command depends only on the baud rate, so it is built once per baud rate.
            String strCmdToSend = CommUtil.packageCommandSetBaudRate(0xC8, "02534101", 
                    Integer.toString(baudRate), 50000);
            
            while (((outputFrequency = configHelper.getNextOutputFreuqncy()) > 0) && !askedToBeStopped) {
                
                Log.i(LOG_TAG, "Trying with Output Frequency = [" + outputFrequency + "]");
                
                //Setup Baud Rate if Changed
                if (baudRate != lastBaudRate || outputFrequency != lastOutputFrequency) {
                    CommandSender sender0 = new CommandSender(strCmdToSend, outputFrequency,
                    							0, 500, null);
                    CommandSender sender1 = new CommandSender(strCmdToSend, outputFrequency,
                    							1, 500, null);
                    
                    Log.i(LOG_TAG, "AutoConfig: Setting baud rate [" + baudRate + "] using output frequency [" + outputFrequency + "]");
                    
                    try {
                        sender0.initialze();
                        sender0.executeCommand();
                        
                        sender1.initialze();
                        sender1.executeCommand();
                        
                    } catch (Exception e) {
                        Log.w(LOG_TAG, e.getMessage());
                    } finally {
                        // Recorded even when sending threw, so a failed pair is not sent again.
                        lastBaudRate = baudRate;
                        lastOutputFrequency = outputFrequency;
                    }
                    
                }
                
                //A new output frequency now. Instantiate the parser
                try {
                	// A fresh parser for each output frequency. If it cannot be built, the rest of
                	// the output frequencies for this baud rate are skipped.
                	waveformParser = new WaveformParser(manufacturer, model, configHelper);
                } catch (InvalidParameterException ipe) {
                	Log.w(LOG_TAG, ipe.getMessage());
                	
                	break;
                }
                
                while (((inputFrequency = configHelper.getNextInputFrequency()) > 0) && !askedToBeStopped) {
                    
                    Log.i(LOG_TAG, "Trying with Output Frequency = [" + outputFrequency + "]");
                    Log.i(LOG_TAG, "Trying with Input Frequency  = [" + inputFrequency + "]");
                    client.reportProgress(configHelper.getCurrentExecutionPercent());
                    
                    final RecordThread recordThread = new RecordThread(waveformParser, recordMutex, playMutex, configHelper);

                    try {
                        recordThread.initializeAudioRecord(inputFrequency);
                        Thread threadRecord = new Thread(recordThread);
                        threadRecord.start();

                        Log.v(LOG_TAG, "MainThread starts the RecordThread and waits for RecordThread to initialize");
                        // Blocks until RecordThread notifies recordMutex, so playback starts only
                        // after recording is set up.
                        synchronized (recordMutex) {
                            try {
                                recordMutex.wait();
                            } catch (InterruptedException e) {
                            }
                        }

                        // Set before the play thread starts. Every recoverable exception below
                        // sets it again before the next try.
                        AudioControl.setStillPlayingAudio(true);
                        Log.v(LOG_TAG, "MainThread starts the PlayThread");
                        final PowerUpThread powerUpThread = new PowerUpThread(playMutex, CommUtil.PowerUpFrequency.PowerupWith2_4K, configHelper);
                        powerUpThread.initializeAudioTrack(outputFrequency);
                        Thread threadPlay = new Thread(powerUpThread);
                        threadPlay.start();

                        synchronized (recordMutex) {
                            try {
                                Log.d(LOG_TAG, "MainThread waits for the audio to be read");
                                // Waits up to 180000 ms (3 minutes). A timeout is not told apart
                                // from a notify, so parsing runs either way.
                                recordMutex.wait(180000);
                            } catch (InterruptedException ie) {
                                Log.d(LOG_TAG, "MainThread is notified. Start to process read audio");
                            }
                        }

                        client.reportCurrentTestingConfig(configHelper.getCurrentConfigParameter());
                        // Only a successful parse leads to the GetSetting test. Otherwise the next
                        // input frequency is tried.
                        if (waveformParser.parseData()) {

                            // Try the GetSetting command with both output
                            // wave directions.
                            //
                            Command command = new GetSettingCommand();
                            // Direction 1 is tried before 0, with two tries each, so there are at
                            // most four GetSetting commands per parsed input frequency. The
                            // direction stays set in the parameter that is saved and reported.
                            for (short waveDirection = 1; waveDirection >= 0; waveDirection--) {
                                configHelper.setCurrentOutputWaveDirection(waveDirection);
                                // Each wave direction gets two tries.
                                //
                                for (int i = 0; i < 2; i++) {
                                    CommandExecutor cmdExecutor = new CommandExecutor(
                                            configHelper.getCurrentConfigParameter());
                                    command.reset();
                                    Log.w(LOG_TAG, "Testing wave direction [" + waveDirection + "]"
                                            + " --> Try # [" + (i + 1) + "]");
                                    cmdExecutor.execute(command);
                                    if (command.getResponse() != null) {
                                        if (command.isResponseFormatValid()) {
                                            Log.w(LOG_TAG,
                                                    "Found result - ["
                                                            + (new String(command
                                                                    .getResponse())) + "]");
                                            try {
                                                // A failed save is ignored, and the configuration is
                                                // still reported.
                                                ConfigFileUtil.saveConfigToFile(context,
                                                        configHelper.getCurrentConfigParameter());
                                            } catch (IOException e) {
                                            }
                                            client.reportConfig(configHelper
                                                    .getCurrentConfigParameter());
                                            // A working configuration was found
                                            return;
                                        } else {
                                            Log.w(LOG_TAG, "Incorrect Format - ");
                                            cmdExecutor.stop();
                                            continue;
                                        }
                                    } else {
                                        cmdExecutor.stop();
                                        Log.w(LOG_TAG, "No Response from Send GetSetting command");
                                        continue;
                                    }
                                }
                            }
                            
                        }
                    } catch (ConfigMinorAdjustmentException cmae) {
                        // Minor adjustments and bad parameters move on to the next input
                        // frequency.
                        AudioControl.setStillPlayingAudio(true);
                        Log.d(LOG_TAG, cmae.getMessage());
                        continue;
                    } catch (InvalidParameterException ipe) {
                        AudioControl.setStillPlayingAudio(true);
                        Log.d(LOG_TAG, ipe.getMessage());
                        continue;
                    }catch (ConfigRetryException cre) {
                        // Restart the input frequency queue while an output
                        // frequency is set but no input frequency is
                        //
                        if (configHelper.getCurrentOutputFrequency() != 0 && configHelper.getCurrentInputFrequency() == 0) {
                            Log.d(LOG_TAG, cre.getMessage());
                            // Every input frequency is then retried with the current output
                            // frequency.
                            configHelper.populateInputFrequencyQueue();
                        }
                        AudioControl.setStillPlayingAudio(true);
                        continue;
                    } catch (Exception e) {
                        // Any other exception ends the search without calling reportConfig. run
                        // still restores the volume.
                        Log.e(LOG_TAG, "AutoConfig.run() (catch): " + e.getMessage());
                        return;
                    }
                    
                }
                
            }
            
            //Repopulate the AudioBufferSize and Read Buffer Size
            configHelper.populateInputFrequencyQueue();
            //Refresh the output frequency queue
            configHelper.populateOutputFrequencyQueue();
            
        }
        //We cannot locate a configuration that works.
        //report to client that we cannot find a configuration that works
        client.reportConfig(null);
        
        Log.d(LOG_TAG, "MainThread completes processing audio data");
    }
    
    /**
     * Read only between frequency tries, so a record, play and GetSetting cycle already under way
     * finishes first.
     */
    public void safeStop() {
        askedToBeStopped = true;
    }
    
    /**
     * Null when Build reported a null manufacturer.
     */
    public static String getManufacturer() {
        return AutoConfig.manufacturer;
    }
    
    public static String getModel() {
        return AutoConfig.model;
    }

}
