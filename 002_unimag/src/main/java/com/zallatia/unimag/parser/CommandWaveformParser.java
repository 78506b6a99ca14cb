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
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The <code>CommandWaveformParser</code> class is used after processing data read from an audio source. It is responsible for searching for waveform data
 * in the given byte array.
 *
 * Once it finds the waveform, it is responsible for translating it into bytes.
 * (i.e. the response to a command)
 *
 */
public class CommandWaveformParser 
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
	 * A concurrent queue lets addByteArray and parseData be called from different threads.
	 */
	private AbstractQueue<byte[]> byteArrayQueue = new ConcurrentLinkedQueue<byte[]>();
	private boolean hasSDCard = false;
	
	/**
	 * Reads Build.MANUFACTURER and MODEL by reflection. On any failure the "Unknown" defaults
	 * remain. The values only name saved wave data.
	 */
	static
	{
		try
		{
			Field field1 = Build.class.getField("MANUFACTURER");
			manufacturer = (String)field1.get(new Build());
			
			Field field2 = Build.class.getField("MODEL");
			model = (String)field2.get(new Build());
			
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
	
	public CommandWaveformParser(ConfigParameter configParameter)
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
		// Null arrays are ignored and neither queued nor saved.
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
	 * Uses all of the items in the queue to parse for the preamble. If the preamble is found
	 * it performs the waveform sequence and translates it to bytes.
	 *
	 * @return the decoded bytes, or null if the sequence failed.
     */
	public byte[] parseData() throws InvalidParameterException
	{
		// Combine all of the byte array and send to the parser
		Object[] objectArray = byteArrayQueue.toArray();
		// Joins every queued chunk in arrival order into one array. For example, three chunks of
		// 2048 bytes give 6144 bytes.
		byte[][] readArray = new byte[objectArray.length][];
		
		int totalSize = 0;
		for(int i=0; i<objectArray.length; i++)
		{
			readArray[i] = (byte[])objectArray[i];
			totalSize += readArray[i].length;
		}
		
		byte[] byteArray = new byte[totalSize];
		int savedSize = 0;
		for(int i=0; i<readArray.length; i++)
		{
			byte[] thisArray = readArray[i];
			
			System.arraycopy(thisArray, 0, byteArray, savedSize, thisArray.length);
			savedSize += thisArray.length;
			thisArray = null;
		}
		
		// The queue is emptied, so each call parses only what arrived since the previous call.
		byteArrayQueue.clear();
		
		// If nothing was queued, the method returns null without running the preamble search.
		if(byteArray.length <= 0)
		{
			Log.w(LOG_TAG, "No data was read from the ResponseReceiver.");
			return null; //  No data was read by the ResponseReceiver
		}		

		Log.d(LOG_TAG, "Parsing preamble for the array size [" + byteArray.length + "]");
		short[] shortArray = DataUtil.covertByteArrayToShortArray(byteArray);
		
		int dataStartPosition = 0;
		PreambleParser preambleParser = new PreambleParser(configParameter);		
		// A start position of 0 counts as not found; only a positive position is decoded.
		if((dataStartPosition = preambleParser.findPreamble(shortArray)) > 0)
		{
			Log.i(LOG_TAG, "[Command] ===> FOUND PREAMBLE");
			Log.d(LOG_TAG, "[Command] Data Start Position = "+ dataStartPosition);
			
			DataDecoder decoder = new DataDecoder(configParameter);
			
			byte[] byteArrayData = null;
			try
			{
				byteArrayData = decoder.parseData(shortArray, dataStartPosition);
			} catch (ConfigMinorAdjustmentException e)
			{
				Log.d(LOG_TAG,e.getMessage());
			} catch (InvalidDataException e)
			{
				Log.d(LOG_TAG,e.getMessage());
			}
			
			if(byteArrayData != null && byteArrayData.length > 0)
			{
				Log.d(LOG_TAG, "[Command] Byte Array:\n" +
						DataUtil.printByte(byteArrayData, 8));
				
				String realDataString = new String(byteArrayData);
				Log.w(LOG_TAG, "[Command] Real Data String:\n" + realDataString);
				
				// Clearing the shared flag on success ends the receiver's read loop.
				AudioControl.setStillPlayingAudio(false);
				return byteArrayData;
			}
		}
		else
		{
			// Preamble was not found
			Log.i(LOG_TAG, "[Command] PREAMBLE NOT FOUND");
		}
		
		return null;
	}
	
	
}
