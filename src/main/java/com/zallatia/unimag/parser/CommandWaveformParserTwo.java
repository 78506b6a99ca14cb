package com.zallatia.unimag.parser;

import android.os.Build;

import com.zallatia.unimag.autoconfig.ConfigMinorAdjustmentException;
import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.autoconfig.DataDecoder;
import com.zallatia.unimag.autoconfig.InvalidDataException;
import com.zallatia.unimag.autoconfig.InvalidParameterException;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.DataUtil;
import com.zallatia.unimag.util.FileUtil;
import com.zallatia.unimag.util.Log;
import com.zallatia.unimag.util.SaveWorker;

import java.lang.reflect.Field;
import java.util.AbstractQueue;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The <code>CommandWaveformParser</code> class is used after processing data read from an audio source. It is responsible for searching for waveform data
 * in the given byte array.
 *
 * Once it finds the waveform, it is responsible for translating it into bytes.
 * (i.e. the response to a command)
 *
 */
public class CommandWaveformParserTwo 
{
	public static final String LOG_TAG = "Command";
	
	private ConfigParameter configParameter;
	
	private static String manufacturer = "Unknown Manufacturer";
	private static String model = "Unknown Model"; 
	
	private boolean saveWaveformData = false;
	private boolean saveWaveSampleData = false;
	private SaveWorker saveWorker;
	private boolean saveWorkerStarted = false;
	/**
	 * A concurrent queue lets the receiver thread add chunks while parseData polls them.
	 */
	private AbstractQueue<byte[]> byteArrayQueue = new ConcurrentLinkedQueue<byte[]>();
	private boolean hasSDCard = false;
	/**
	 * Cleared by stop() or by a successful decode, and never set back. After that, parseData on
	 * this instance returns null at once.
	 */
	private boolean okToRun = true;
	
	static
	{
		try
		{
			Field manufacturerField = Build.class.getField("MANUFACTURER");
			manufacturer = (String)manufacturerField.get(new Build());
			
			Field modelField = Build.class.getField("MODEL");
			model = (String)modelField.get(new Build());
			
		} catch (SecurityException e)
		{
			e.printStackTrace();
		} catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		
	}
	
	public CommandWaveformParserTwo(ConfigParameter configParameter)
	{
		this.configParameter = configParameter;
		
		hasSDCard = FileUtil.isSDCardPresent();
	}
	
	/**
	 * Called by whoever reads data from an audio source (i.e. ResponseReceiver). It adds a byte array
	 * to an internal queue, which can be handled later when parseData() is called.
	 *
	 * @param byteArray bytes to parse
	 */
	public void addByteArray(byte[] byteArray, int audioFrequency, int audioRecordBufferSize, int readBufferSize) 
	{
		if (byteArray != null)
		{
			byteArrayQueue.add(byteArray);
			
			// Save the wave data to an external device
			if ((saveWaveformData  || saveWaveSampleData) && hasSDCard)
			{
				if (saveWorker == null)
					saveWorker = new SaveWorker("Command-"+manufacturer, model);
				
				int outputFrequency = configParameter.getOutputFrequency();
				int baudrate = configParameter.getBaudRate();
				saveWorker.addByteArray(byteArray, audioFrequency, audioRecordBufferSize, readBufferSize, outputFrequency, baudrate); 
				
				if (!saveWorkerStarted)
				{
					saveWorker.start();
					saveWorkerStarted = true;
				}
			}
		}
	}
	
	/**
	 * Returns a queued chunk immediately if one is waiting. Otherwise it polls every 250 ms until
	 * a chunk arrives. Once the playing flag is cleared it returns the next queued chunk or null;
	 * once okToRun is cleared, null. Interrupts are ignored and polling continues.
	 */
	protected byte[] waitForNextByteArray()
	{
		byte[] byteArray = byteArrayQueue.poll();
		
		if (byteArray == null)
		{
			while (okToRun && (byteArray == null || byteArray.length <= 0))
			{
				try 
				{
					Thread.sleep(250);
					
					// the chunks queued before the flag was cleared are still taken
					if (AudioControl.isStillPlayingAudio() == false)
						return byteArrayQueue.poll();
					
					// poll the queue
					byteArray = byteArrayQueue.poll();
				}
				catch (InterruptedException e) {
					
				}
			}
		}
		
		return byteArray;
	}
	
	/**
	 * Takes byte arrays from the queue as they arrive and parses them for the preamble. If the preamble is found
	 * it performs the waveform sequence and translates it to bytes.
	 *
	 * @return the decoded bytes, or null if the sequence failed.
     */
	public byte[] parseData() throws InvalidParameterException
	{
		// A single preamble parser is kept across chunks, so a preamble that starts at the end of
		// one array can be completed by the next.
		PreambleParserTwo preambleParser = new PreambleParserTwo(configParameter);
		short[] shortArray;
		
		byte[] byteArray = null;
		
		while (okToRun)
		{
			byteArray = waitForNextByteArray();
			// Null means recording ended or stop() was called, so parsing ends with null.
			if (byteArray == null)
				break;
			
			Log.d(LOG_TAG, "Parsing preamble for the array size [" + byteArray.length + "]");
			shortArray = DataUtil.covertByteArrayToShortArray(byteArray);
			
			int dataStartPosition = 0;
				
			// A position of 0 is treated as not found.
			if ((dataStartPosition = preambleParser.findPreamble(shortArray)) > 0)
			{
				Log.i(LOG_TAG, "[Command] ===> FOUND PREAMBLE at position "+" = " + dataStartPosition);
				
				final DataFinder finder = new DataFinder(configParameter);
				Queue<short[]> queue = new LinkedList<short[]>();
				short[] realShortArray;
				
				// Try to read from byte arrays
				while (okToRun && finder.extractWaveformData(shortArray, dataStartPosition, queue))
				{
					// Wait for the next byte array
					byteArray = waitForNextByteArray();
					// With no further chunk, whatever was collected so far is still decoded.
					if (byteArray == null)
						break;
					
					shortArray = DataUtil.covertByteArrayToShortArray(byteArray);
					dataStartPosition = 0;
				}
												
				// The collected segments are flattened in order, so decoding starts at 0.
				realShortArray = DataUtil.convertShortArrayQueueToFlatArray(queue);
				
				DataDecoder decoder = new DataDecoder(configParameter);
				
				byte[] byteArrayData = null;
				try
				{
					byteArrayData = decoder.parseData(realShortArray, 0);
				} catch (ConfigMinorAdjustmentException e)
				{
					Log.d(LOG_TAG,e.getMessage());
				} catch (InvalidDataException e)
				{
					Log.d(LOG_TAG,e.getMessage());
				}
				
				// If decoding fails, the outer loop keeps searching later chunks for another
				// preamble.
				if(byteArrayData != null && byteArrayData.length > 0)
				{
					Log.d(LOG_TAG, "[Command] Byte Array: " +
							byteArrayData.length + " bytes");
					
					String realDataString = new String(byteArrayData);
					Log.w(LOG_TAG, "[Command] Real Data String: " + realDataString.length() + " characters");
					
					// Clearing both flags stops the receiver and makes this instance return null
					// on any later call.
					AudioControl.setStillPlayingAudio(false);
					okToRun = false;
					
					return byteArrayData;
				}
			}
			else
			{
				if (preambleParser.isPreambleStartFound())
				{
					// preamble start was found, but we don't have enough for the 
					// entire preamble
					// Use the same preamble parser and get a new array
					
					Log.i(LOG_TAG, "[Command] Found the preamble start. Continue with the next byte array");
				}
				else
				{
					// Preamble was not found
					Log.i(LOG_TAG, "[Command] PREAMBLE NOT FOUND");
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Clears both flags, so the wait loop and the receiver's read loop exit; waiting can lag by up
	 * to one 250 ms sleep.
	 */
	public void stop()
	{
		okToRun = false;
		AudioControl.setStillPlayingAudio(false);
	}
	
}
