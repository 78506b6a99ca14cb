/*
 * Persists and reloads a ConfigParameter in two places: an XML copy under a fixed file name at the
 * SD card root, and a Java-serialized copy in the app's private internal storage. Saving writes
 * the SD copy first, silently skipping it when the card is absent or writing fails, and then
 * writes the internal copy, whose I/O errors reach the caller. Loading prefers the SD copy, which
 * is parsed with a DOM builder and rejected when its manufacturer or model attribute differs from
 * AutoConfig's values. Only when that yields null does loading fall back to deserializing the
 * internal copy. Deletion touches only the internal copy.
 */
package com.zallatia.unimag.util;

import android.content.Context;

import com.zallatia.unimag.autoconfig.AutoConfig;
import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.autoconfig.InvalidParameterException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** This class handles saving and retrieving of data from files. It is mainly responsible 
 * for storing the data, but it still needs the ConfigParameter class
 * to handle the validation of the saved file.
 */
public class ConfigFileUtil {
	/** The tag string to be used for log messages. */
	public static final String LOG_TAG = "AutoConfig";

	/** The hard-coded name of the config file. */
	public static final String CONFIG_FILE_NAME = "AutoConfig.data";
	
	/** 
	 * This method saves the config parameters into a file for faster future access.
	 * 
	 * @param appContext The application context used for accessing application resources.
	 * @param configParameter The ConfigParameter object with the config parameters to be saved.
	 * @throws IOException
	 */
	public static void saveConfigToFile(Context appContext, ConfigParameter configParameter) throws IOException {
		// Try saving the config parameters to SD card.
		saveConfigToSDCard(configParameter);
		
		// Try saving the config parameters to internal memory.
		saveConfigToInternalMemory(appContext, configParameter);
	}
	
	/**
	 * This method returns the absolute file name of an XML file used to save config parameters to SD card.
	 * 
	 * @return The absolute filename of the config file in SD card.
	 */
	public static String getSDCardConfigFilename() {
		// The result is the SD root joined to CONFIG_FILE_NAME with a single slash, e.g. a root of
		// /mnt/sdcard gives /mnt/sdcard/AutoConfig.data; nothing checks that the folder or file
		// exists.
		String sdCardConfigFilename = null;
		
		// Get the SD card root folder.
		String sdCardRoot = FileUtil.getSDCardRootPath();
		
		// The absolute file name of the config file.
		sdCardConfigFilename = sdCardRoot + "/" + CONFIG_FILE_NAME;
		
		return sdCardConfigFilename;
	}
	
	/**
	 * This method saves the config parameters into an XML file in SD card.
	 * 
	 * @param configParameter Contains the config parameters to be saved to SD card.
	 */
	public static void saveConfigToSDCard(ConfigParameter configParameter) {
		// Do nothing if SD card is not present.
		if (!FileUtil.isSDCardPresent()) {
			return;
		}
		// A null parameter returns before any file is opened, so an existing SD file keeps its old
		// contents.
		if (configParameter == null) {
			return;
		}
		
		// Get the absolute file name of the XML file in SD card.
		String sdCardConfigFilename = getSDCardConfigFilename();
		
		// Every failure, including a config that cannot produce XML, is swallowed here, so
		// saveConfigToFile still goes on to the internal-memory save.
		try {
			// Initialize a text file saver with the specified file name.
			TextFileSaver fileSaver = new TextFileSaver(sdCardConfigFilename);
			try {
				// Write the config parameters as XML data.
				fileSaver.write(configParameter.toXMLString());
			} finally {
				// Close the saver.
				fileSaver.close();
			}
		} catch (InvalidParameterException e) {
			// Proceed despite the exception.
		} catch (FileNotFoundException e) {
			// Proceed despite this exception.
		} catch (IOException e) {
		}
	}
	
	/**
	 * This method saves the config parameters into an internal memory file.
	 * 
	 * @param appContext The application context used for accessing application resources.
	 * @param configParameter Contains the config parameters to be saved in internal memory.
	 * @throws IOException
	 */
	public static void saveConfigToInternalMemory(Context appContext, ConfigParameter configParameter) throws IOException {
		// Start with an output stream with the name of the config file.
		FileOutputStream fos = appContext.openFileOutput(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		
		// MODE_PRIVATE replaces any earlier internal copy, and the object is stored with Java
		// serialization, so getConfigFromInternalMemory can read it back only while
		// ConfigParameter stays serialization-compatible.
		try {
			// Initialize an object output stream from the file output stream.
			ObjectOutputStream os = new ObjectOutputStream(fos);

			Log.d(LOG_TAG, "Saving the config parameters to " + CONFIG_FILE_NAME +
							" in " + appContext.getFilesDir());

			// Write the config parameters.
			os.writeObject(configParameter);
			
			// Close the object output stream.
			os.close();
		} finally {
			// Close the file stream too when the object stream could not.
			fos.close();
		}
	}
	
	/**
	 * This method returns a ConfigParameter object from a previously saved file.
	 * 
	 * @param appContext The application context used for accessing application resources.
	 * @return The ConfigParameter object from a config file.
	 * @return null if no config file is found.
	 */
	public static ConfigParameter getConfigFromSavedFile(Context appContext) {
		// Null comes back only when neither copy can be read; an SD file that exists but fails to
		// parse, or belongs to another device, is treated like a missing one.
		ConfigParameter configParameter = null;

		// First, try getting the config parameters from SD card.
		configParameter = getConfigFromSDCard();
		
		// Check if we haven't found the config in SD card.
		if (configParameter == null) {
			// Try getting the config parameters from internal memory.
			configParameter = getConfigFromInternalMemory(appContext);
		}
		
		return configParameter;
	}
	
	/**
	 * This method returns a ConfigParameter object from an XML file in SD card.
	 * 
	 * @return The ConfigParameter object from an XML file in SD card, or null if none is found.
	 */
	public static ConfigParameter getConfigFromSDCard() {
		// Do nothing if SD card is not present.
		if (!FileUtil.isSDCardPresent()) {
			return null;
		}
		
		// Stays null when the file is missing or unreadable, the XML is malformed, or
		// parseConfigParameterFromDocument rejects the document.
		ConfigParameter configParameter = null;
		
		DocumentBuilderFactory dbFactory = null;
		DocumentBuilder dBuilder = null;
		Document doc = null;
		
	    try {
	    	// Initialize a document builder factory and another document builder.
	    	dbFactory = DocumentBuilderFactory.newInstance();

	    	// Refuse DOCTYPE declarations so the file cannot pull in external entities.
	    	try {
	    		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    	} catch (ParserConfigurationException e) {
	    		// The parser does not support the feature; at least keep entities unexpanded.
	    		dbFactory.setExpandEntityReferences(false);
	    	}

	    	dBuilder = dbFactory.newDocumentBuilder();

	    	FileInputStream fis = new FileInputStream(getSDCardConfigFilename());
	    	try {
				doc = dBuilder.parse(fis);
				
				configParameter = parseConfigParameterFromDocument(doc);
	    	} finally {
				// Close the binary file stream.
				fis.close();
	    	}
		} catch (IOException e) {
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		}

	    return configParameter;
	}
	
	/**
	 * This method gets the ConfigParameter from a Document.
	 * @param doc The document to read the ConfigParameter from.
	 * @return The ConfigParameter read from the file.
	 */
	public static ConfigParameter parseConfigParameterFromDocument(Document doc) {
		// Starts from a ConfigParameter built with two empty strings; any field whose element is
		// absent or unparsable keeps whatever value that constructor gives it.
		ConfigParameter configParameter = new ConfigParameter("", "");
		
		Node top = null;

		// Get the autoConfigResult top node in the XML file.
		NodeList nList = doc.getElementsByTagName("autoConfigResult");
		// Uses the first autoConfigResult element in document order; any later ones are ignored.
		for (int nodeIndex = 0 ; nList != null && nodeIndex < nList.getLength(); nodeIndex++) {
			Node node = nList.item(nodeIndex);
			if (node.getNodeName().equalsIgnoreCase("autoConfigResult")) {
				top = node;
				break;
			}
		}
		
		// Quit if no node is found.
		if (top == null) {
			// A document without an autoConfigResult element is not a saved config, so null is
			// returned and getConfigFromSavedFile falls back to internal memory.
			return null;
		}
		
		// This is the container of attributes of the autoConfigResult XML node.
		NamedNodeMap attributeMap = top.getAttributes();
		if (attributeMap != null) {
			// Extract the manufacturer attribute.
			Node node = attributeMap.getNamedItem("manufacturer");
			// A missing manufacturer attribute skips the device check entirely; only a present
			// attribute that differs, case-insensitively, from AutoConfig.getManufacturer()
			// rejects the whole file.
			if (node != null) {
				// Get the content of the manufacturer XML node
				String manufacturer = node.getNodeValue();
				// Check if the manufacturer does not match the phone manufacturer.
				if (manufacturer == null || !manufacturer.equalsIgnoreCase(AutoConfig.getManufacturer())) {
					Log.i(LOG_TAG, "The manufacturer (" + manufacturer + ") in the saved config file is" +
							" different from the phone manufacturer (" + AutoConfig.getManufacturer() + ")");
					return null;
				}
				configParameter.setManufacturer(manufacturer);
			}
			
			// Extract the model attribute.
			node = attributeMap.getNamedItem("model");
			// The model check follows the same rule as the manufacturer check and is reached only
			// after that check has passed.
			if (node != null) {
				// Get the content of the model XML node.
				String model = node.getNodeValue();
				// Check if the model does not match the phone model.
				if (model == null || !model.equalsIgnoreCase(AutoConfig.getModel())) {
					Log.i(LOG_TAG, "The model (" + model + ") in the saved config file is" + 
							" different from the phone model (" + AutoConfig.getModel() + ")");
					return null;
				}
				configParameter.setModel(model);
			}
		}
		
		// Get the child nodes of the autoConfigResult XML node.
		nList = top.getChildNodes();
		// Only element children count, so text and comment nodes between them are skipped. Names
		// are compared case-insensitively, unknown names are ignored, and a repeated element
		// overwrites the value set by an earlier one.
		for (int nodeIndex = 0 ; nList != null && nodeIndex < nList.getLength(); nodeIndex++) {
			Node node = nList.item(nodeIndex);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equalsIgnoreCase("directionOutputWave")) {
					try {
						// Each value is the text of the element's first child. A value that does
						// not parse leaves the field unchanged, e.g. 40000 exceeds the short
						// maximum of 32767, so Short.parseShort throws NumberFormatException,
						// which is caught here.
						configParameter.setOutputWaveDirection(Short.parseShort(node.getChildNodes().item(0).getNodeValue()));
					} catch (NumberFormatException e) {
					}
				} else if (node.getNodeName().equalsIgnoreCase("InputFreq")) {
					try {
						// Integer fields take the full int range, e.g. an InputFreq element
						// containing 44100 sets an input frequency of 44100.
						configParameter.setInputFrequency(Integer.parseInt(node.getChildNodes().item(0).getNodeValue()));
					} catch (NumberFormatException e) {
					}
				} else if (node.getNodeName().equalsIgnoreCase("OutputFreq")) {
					try {
						configParameter.setOutputFrequency(Integer.parseInt(node.getChildNodes().item(0).getNodeValue()));
					} catch (NumberFormatException e) {
					}
				} else if (node.getNodeName().equalsIgnoreCase("WaveDirct")) {
					try {
						configParameter.setInputWaveDirection(Short.parseShort(node.getChildNodes().item(0).getNodeValue()));
					} catch (NumberFormatException e) {
					}
				} else if (node.getNodeName().equalsIgnoreCase("RecBuffSize")) {
					try {
						configParameter.setReadBufferSize(Integer.parseInt(node.getChildNodes().item(0).getNodeValue()));
					} catch (NumberFormatException e) {
					}
				} else if (node.getNodeName().equalsIgnoreCase("ReadRecBuffSize")) {
					try {
						configParameter.setAudioRecordBufferSize(Integer.parseInt(node.getChildNodes().item(0).getNodeValue()));
					} catch (NumberFormatException e) {
					}
				} else if (node.getNodeName().equalsIgnoreCase("_Low")) {
					// The names differ only by underscores: _Low and _High set the start
					// thresholds, __Low and __High set the end thresholds, and lowThreshold and
					// highThreshold set the data thresholds.
					try {
						configParameter.setStartLowThreshold(Short.parseShort(node.getChildNodes().item(0).getNodeValue()));
					} catch (NumberFormatException e) {
					}
				} else if (node.getNodeName().equalsIgnoreCase("_High")) {
					try {
						configParameter.setStartHighThreshold(Short.parseShort(node.getChildNodes().item(0).getNodeValue()));
					} catch (NumberFormatException e) {
					}
				} else if (node.getNodeName().equalsIgnoreCase("__Low")) {
					try {
						configParameter.setEndLowThreshold(Short.parseShort(node.getChildNodes().item(0).getNodeValue()));
					} catch (NumberFormatException e) {
					}
				} else if (node.getNodeName().equalsIgnoreCase("__High")) {
					try {
						configParameter.setEndHighThreshold(Short.parseShort(node.getChildNodes().item(0).getNodeValue()));
					} catch (NumberFormatException e) {
					}
				} else if (node.getNodeName().equalsIgnoreCase("lowThreshold")) {
					try {
						configParameter.setDataLowThreshold(Short.parseShort(node.getChildNodes().item(0).getNodeValue()));
					} catch (NumberFormatException e) {
					}
				} else if (node.getNodeName().equalsIgnoreCase("highThreshold")) {
					try {
						configParameter.setDataHighThreshold(Short.parseShort(node.getChildNodes().item(0).getNodeValue()));
					} catch (NumberFormatException e) {
					}
				} else if (node.getNodeName().equalsIgnoreCase("device_Apm_Base")) {
					try {
						configParameter.setAmplitudeBase(Integer.parseInt(node.getChildNodes().item(0).getNodeValue()));
					} catch (NumberFormatException e) {
					}
				} else if (node.getNodeName().equalsIgnoreCase("min")) {
					try {
						configParameter.setMinSampleCount(Short.parseShort(node.getChildNodes().item(0).getNodeValue()));
					} catch (NumberFormatException e) {
					}
				} else if (node.getNodeName().equalsIgnoreCase("max")) {
					try {
						configParameter.setMaxSampleCount(Short.parseShort(node.getChildNodes().item(0).getNodeValue()));
					} catch (NumberFormatException e) {
					}
				} else if (node.getNodeName().equalsIgnoreCase("baudRate")) {
					try {
						configParameter.setBaudRate(Integer.parseInt(node.getChildNodes().item(0).getNodeValue()));
					} catch (NumberFormatException e) {
					}
				} else if (node.getNodeName().equalsIgnoreCase("preAmbleFactor")) {
					try {
						configParameter.setPreambleFactor(Short.parseShort(node.getChildNodes().item(0).getNodeValue()));
					} catch (NumberFormatException e) {
					}
				}
			}
		}

		return configParameter;
	}
	
	/**
	 * This method returns a ConfigParameter object from the the file in internal memory.
	 * 
	 * @param appContext The application context used for accessing application resources.
	 * @return The ConfigParameter object from the config file if it exists, null otherwise.
	 */
	public static ConfigParameter getConfigFromInternalMemory(Context appContext) {
		// Unlike the SD copy, the internal copy gets no manufacturer or model check and is
		// returned exactly as deserialized.
		ConfigParameter configParameter = null;
		FileInputStream fis = null;
		ObjectInputStream is = null;
		
		try {
			Log.d(LOG_TAG, "Trying to read the config parameters from " + CONFIG_FILE_NAME + " in " + appContext.getFilesDir());

			// Try reading from the config file.
			fis = appContext.openFileInput(CONFIG_FILE_NAME);
			is = new ObjectInputStream(fis);
			// A missing file, a stream error or an unknown class leaves configParameter null
			// instead of throwing.
			configParameter = (ConfigParameter) is.readObject();
			
			Log.d(LOG_TAG, "Found the config parameters.\n" + configParameter);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} finally {
			// The two streams are closed separately with errors ignored, because is stays null
			// when the ObjectInputStream constructor fails and fis must then still be released.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
				is = null;
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
				fis = null;
			}
		}

		return configParameter;
	}
	
	/**
	 * This method deletes the config file saved in internal memory.
	 *  
	 * @param appContext The application context that is needed for accessing application resources.
	 */
	public static void removeConfigFile(Context appContext) {
		// Only the internal copy is removed; an SD card copy, if present, is still found first by
		// getConfigFromSavedFile.
		appContext.deleteFile(CONFIG_FILE_NAME);
	}
}
