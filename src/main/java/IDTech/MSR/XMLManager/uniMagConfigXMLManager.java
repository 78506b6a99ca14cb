/*
 * Loads audio reader settings from an XML configuration file into instance fields and hands them
 * out through getters or as StructConfigParameters objects. Setting a file path parses the Summary
 * section for SDK and XML version numbers and a digest string. ReadXMLCfgByModel then reparses the
 * file, finds the elements named after a manufacturer, and applies the settings of the child entry
 * whose tag matches a model name. The same mutable fields hold the working state for every entry
 * parsed, so defaultProfileParam resets them before each profile and getConfig copies them
 * afterward. Base64 helpers convert between strings and byte arrays.
 */
package IDTech.MSR.XMLManager;

import IDTech.MSR.ThrdPackage.RSA.BASE64Decoder;
import IDTech.MSR.ThrdPackage.RSA.BASE64Encoder;
import IDTech.MSR.uniMag.uniMagReader;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class uniMagConfigXMLManager {
	/**
	 * Parses only when the path differs from the one already held, compared case-sensitively;
	 * passing null or the same name again keeps the values already read. Call this before
	 * ReadXMLCfgByModel, which opens the file at this stored path.
	 */
	public void setPathFileName(String strFileName) {
		if (strFileName != null) {
			if (this._strFileName == null) {
				this._strFileName = strFileName;
				this.initialize();
			} else if (strFileName.compareTo(this._strFileName) != 0) {
				this._strFileName = strFileName;
				initialize();
			}
		}
	}

	private void initialize() {
		this.ReadXMLSummaryInfo();
	}

	/**
	 * Decodes Base64 text to bytes. On a decoding IOException the stack trace is printed and null
	 * is returned, so callers must handle null.
	 */
	public byte[] getBytesFromString(String strSource) {
		byte[] keyBytes = (byte[]) null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			keyBytes = decoder.decodeBuffer(strSource);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return keyBytes;
	}

	/**
	 * Base64-encodes the bytes, the inverse of getBytesFromString.
	 */
	public String getStringFromBytes(byte[] dataBytes) {
		String encoded = null;
		BASE64Encoder encoder = new BASE64Encoder();
		encoded = encoder.encode(dataBytes);
		return encoded;
	}

	public boolean CheckIntegrity() {
		return (true);
	}

	/**
	 * Returns true only when both arrays have the same length and equal bytes at each index. For
	 * example, {1,2} against {1,3} fails at index 1, while two empty arrays compare equal. Neither
	 * argument may be null.
	 */
	boolean compare(byte[] b1, byte[] b2) {

		if (b1.length == b2.length) {
			for (int i = 0; i < b1.length; i++) {
				if (b1[i] == b2[i])
					continue;
				else
					return false;
			}
		} else
			return false;
		return true;
	}

	public int GetInputFreq() {
		return iInputFreq;
	}

	public int GetOutputFreq() {
		return iOutputFreq;
	}

	public int getWaveDirection() {
		return iWaveDirection;
	}

	public boolean getEnableSaveLog() {
		return bSaveLog;
	}

	public short gethighThreshold() {
		return highThreshold;
	}

	public short getlowThreshold() {
		return lowThreshold;
	}

	public short getMin() {
		return min;
	}

	public short getMax() {
		return max;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public short getPreAmbleFactor() {
		return preAmbleFactor;
	}

	/**
	 * Reads the same field as GetOutputFreq.
	 */
	public int getFrequenceOutput() {
		return iOutputFreq;
	}

	public int getRecordBufferSize() {
		return iRecordBufferSize;
	}

	public int getRecordReadBufferSize() {
		return iRecordReadBufferSize;
	}

	/**
	 * Reads the same field as GetInputFreq.
	 */
	public int getFrequenceInput() {
		return iInputFreq;
	}

	public short getSDKMajorVersion() {
		return SDKMajorVersion;
	}

	public short getSDKMinorVersion() {
		return SDKMinorVersion;
	}

	public short getXMLBuildVersion() {
		return XMLBuildVersion;
	}

	public short getDirectionOutputWave() {
		return directionOutputWave;
	}

	public String getVersionToTestOtherDirection() {
		return versionToTestOtherDirection;
	}

	public short getPowerupWhenSwipe() {
		return powerupWhenSwipe;
	}

	public short getPowerupLastBeforeCMD() {
		return powerupLastBeforeCMD;
	}

	/**
	 * Returns a copy of the array, so callers cannot replace its entries. Indexes follow
	 * uniMagReader.ReaderType ordinals, and a slot stays null until a support_status attribute
	 * names that reader.
	 */
	public uniMagReader.SupportStatus[] getSupportStatuses() {
		return supportStatuses.clone();
	}

	public byte getShuttleChannel() {
		return this.shuttleChannel;
	}

	public short getForceHeadsetPlug() {
		return this.forceHeadsetPlug;
	}

	public short getVolumeLevelAdjust() {
		return this.volumeLevelAdjust;
	}

	// ++++++++for xml +++++++++
	Document doc = null;

	// Keeps the parser from resolving external entities; features the platform does not support are skipped
	private static void disableExternalEntities(DocumentBuilderFactory docBuilderFactory) {
		try {
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (ParserConfigurationException e) {
		}
		try {
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
	}

	/**
	 * Parses the whole file into the shared doc field, which ReadAllXMLData later reuses instead
	 * of reparsing. It then reads the Version and MessageDegist children of each Summary element.
	 * A missing file, malformed XML or a parser setup error returns quietly and leaves earlier
	 * values in place. A non-numeric version text throws NumberFormatException, which is not
	 * caught here.
	 */
	private void ReadXMLSummaryInfo() {
		DocumentBuilderFactory docBuilderFactory = null;
		DocumentBuilder docBuilder = null;

		try {
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			disableExternalEntities(docBuilderFactory);
			docBuilder = docBuilderFactory.newDocumentBuilder();
			// The inner finally closes the stream even when parse throws, so a failed parse does
			// not leave the file open.
			FileInputStream fis = new FileInputStream(this._strFileName);
			try {
				doc = docBuilder.parse(fis);
			} finally {
				fis.close();
			}
			NodeList nodeList = doc.getElementsByTagName("Summary");
			String strMesDigest = "MessageDegist";
			String strSDKVersion = "Version";
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node myNd = doc.getElementsByTagName("Summary").item(i);

				if (null != myNd) {
					for (Node node = myNd.getFirstChild(); node != null; node = node.getNextSibling()) {
						if (node.getNodeType() == Node.ELEMENT_NODE) {

							// Tag names are matched ignoring case, so <sdkmajorversion> and
							// <SDKMajorVersion> are treated alike.
							if (strSDKVersion.compareToIgnoreCase(node.getNodeName()) == 0) {
								for (Node _node = node.getFirstChild(); _node != null; _node = _node.getNextSibling()) {
									if (_node.getNodeType() == Node.ELEMENT_NODE) {
										String strNode = _node.getNodeName();
										if (strNode.compareToIgnoreCase("SDKMajorVersion") == 0) {
											Node textNode = _node.getChildNodes().item(0);
											// The value is the first child text node, so
											// <SDKMajorVersion>5</SDKMajorVersion> yields 5. The
											// int is cast to short, so out-of-range values wrap;
											// for example, 70000 becomes 4464.
											this.SDKMajorVersion = (short) Integer.parseInt(textNode.getNodeValue());
										}

										if (strNode.compareToIgnoreCase("SDKMinorVersion") == 0) {
											Node textNode = _node.getChildNodes().item(0);
											this.SDKMinorVersion = (short) Integer.parseInt(textNode.getNodeValue());
										}

										if (strNode.compareToIgnoreCase("XMLVersion") == 0) {
											Node textNode = _node.getChildNodes().item(0);
											this.XMLBuildVersion = (short) Integer.parseInt(textNode.getNodeValue());
										}
									}
								}
							}

							if (strMesDigest.compareToIgnoreCase(node.getNodeName()) == 0) {
								for (Node _node = node.getFirstChild(); _node != null; _node = _node.getNextSibling()) {
									if (_node.getNodeType() == Node.ELEMENT_NODE) {
										String strNode = _node.getNodeName();
										if (strNode.compareToIgnoreCase("MDValue") == 0) {
											Node textNode = _node.getChildNodes().item(0);
											this.dataMessageDigest = textNode.getNodeValue();
										}
									}
								}
							}
						}
					}
				}
			}

			docBuilderFactory = null;
			docBuilder = null;

		} catch (IOException e) {
			docBuilderFactory = null;
			docBuilder = null;
			return;
		} catch (SAXException e) {
			e.printStackTrace();
			docBuilderFactory = null;
			docBuilder = null;
			return;
		} catch (ParserConfigurationException e) {
			docBuilderFactory = null;
			docBuilder = null;
			return;
		} finally {
			docBuilderFactory = null;
			docBuilder = null;
		}
	}

	/**
	 * XML tag names cannot start with a digit, so a model name like "3G" is stored as "num_3G".
	 * Null or empty input gives null.
	 */
	private String xmlTagName_convertToLegalXmlForm(String originalString) {
		if (originalString == null || originalString.length() == 0)
			return null;

		String ret = originalString;
		char char_of_0 = ret.charAt(0);
		if (Character.isDigit(char_of_0))
			ret = "num_" + ret;

		return ret;
	}

	/**
	 * Reverses the conversion above: "num_3G" becomes "3G", and names without the prefix come back
	 * unchanged. Because of the startsWith check, only a leading prefix is removed.
	 */
	private String xmlTagName_restoreFromLegalXmlForm(String legalXmlTagName) {
		String ret = legalXmlTagName;

		if (ret.startsWith("num_"))
			ret = ret.replaceFirst("num_", "");

		return ret;
	}

	/**
	 * Applies one setting element to its field, matched by tag name ignoring case. It returns 1
	 * when the tag is one of the counted settings and 0 otherwise. support_status and
	 * shuttle_channel read only their val attribute and are not counted, and unknown tags change
	 * nothing. Text that does not parse, or that exceeds the short range for the short-typed
	 * fields, throws NumberFormatException to the caller.
	 */
	private int getConfigFromNode(Node _node) {
		int getItemCount = 0;
		String strNode = _node.getNodeName();
		if (strNode.compareToIgnoreCase("InputFreq") == 0) {
			Node textNode = _node.getChildNodes().item(0);
			iInputFreq = Integer.parseInt(textNode.getNodeValue());
			getItemCount++;
		}

		if (strNode.compareToIgnoreCase("OutputFreq") == 0) {
			Node textNode = _node.getChildNodes().item(0);
			iOutputFreq = Integer.parseInt(textNode.getNodeValue());
			getItemCount++;
		}

		if (strNode.compareToIgnoreCase("ReadRecBuffSize") == 0) {
			Node textNode = _node.getChildNodes().item(0);
			iRecordReadBufferSize = Integer.parseInt(textNode.getNodeValue());
			getItemCount++;
		}

		if (strNode.compareToIgnoreCase("RecBuffSize") == 0) {
			Node textNode = _node.getChildNodes().item(0);
			iRecordBufferSize = Integer.parseInt(textNode.getNodeValue());
			getItemCount++;
		}

		if (strNode.compareToIgnoreCase("WaveDirct") == 0) {
			Node textNode = _node.getChildNodes().item(0);
			iWaveDirection = Integer.parseInt(textNode.getNodeValue());
			getItemCount++;
		}

		if (strNode.compareToIgnoreCase("highThreshold") == 0) {
			Node textNode = _node.getChildNodes().item(0);
			highThreshold = Short.parseShort(textNode.getNodeValue());
			getItemCount++;
		}

		if (strNode.compareToIgnoreCase("lowThreshold") == 0) {
			Node textNode = _node.getChildNodes().item(0);
			lowThreshold = Short.parseShort(textNode.getNodeValue());
			getItemCount++;
		}

		if (strNode.compareToIgnoreCase("min") == 0) {
			Node textNode = _node.getChildNodes().item(0);
			min = Short.parseShort(textNode.getNodeValue());
			getItemCount++;
		}

		if (strNode.compareToIgnoreCase("max") == 0) {
			Node textNode = _node.getChildNodes().item(0);
			max = Short.parseShort(textNode.getNodeValue());
			getItemCount++;
		}

		// baudRate is held as an int but parsed as a short, so the text must fit in -32768..32767.
		// For example, 9600 passes and 38400 throws NumberFormatException.
		if (strNode.compareToIgnoreCase("baudRate") == 0) {
			Node textNode = _node.getChildNodes().item(0);
			baudRate = Short.parseShort(textNode.getNodeValue());
			getItemCount++;
		}

		if (strNode.compareToIgnoreCase("preAmbleFactor") == 0) {
			Node textNode = _node.getChildNodes().item(0);
			preAmbleFactor = Short.parseShort(textNode.getNodeValue());
			getItemCount++;
		}

		// The element text sets the direction. An optional val attribute separately stores a
		// version string, which getConfig copies into each profile.
		if (strNode.compareToIgnoreCase("directionOutputWave") == 0) {
			Node textNode = _node.getChildNodes().item(0);
			directionOutputWave = Short.parseShort(textNode.getNodeValue());
			getItemCount++;

			Node attrValNode = _node.getAttributes().getNamedItem("val");
			if (null != attrValNode) {
				this.versionToTestOtherDirection = attrValNode.getNodeValue();
			}
		}

		if (strNode.compareToIgnoreCase("powerupWhenSwipe") == 0) {
			Node textNode = _node.getChildNodes().item(0);
			powerupWhenSwipe = Short.parseShort(textNode.getNodeValue());
			getItemCount++;
		}

		// The two else-if branches below hang off this test; their tag names can never equal
		// powerupLastBeforeCMD, so each is still reached for its own tag.
		if (strNode.compareToIgnoreCase("powerupLastBeforeCMD") == 0) {
			Node textNode = _node.getChildNodes().item(0);
			powerupLastBeforeCMD = Short.parseShort(textNode.getNodeValue());
			getItemCount++;
		}

		else if (strNode.equalsIgnoreCase("support_status")) {
			// A val of "UMP=S;UM2=U" marks UM_PRO as supported and UM_II as unsupported; see
			// readSupportStatusString.
			Node attrValNode = _node.getAttributes().getNamedItem("val");
			if (null != attrValNode) {
				readSupportStatusString(attrValNode.getNodeValue());
			}
		}

		else if (strNode.equalsIgnoreCase("shuttle_channel")) {
			Node attrValNode = _node.getAttributes().getNamedItem("val");
			if (null != attrValNode) {
				// The value is trimmed, so " n " maps like "n". Any value other than n, 2, 1 or x
				// leaves the previous channel; for example, "3" keeps 0x30 after a reset.
				String chanValue = attrValNode.getNodeValue().trim().toLowerCase();
				if (chanValue.equalsIgnoreCase("n"))
					this.shuttleChannel = 0;
				else if (chanValue.equalsIgnoreCase("2"))
					this.shuttleChannel = 0x20;
				else if (chanValue.equalsIgnoreCase("1"))
					this.shuttleChannel = 0x30;
				else if (chanValue.equalsIgnoreCase("x"))
					this.shuttleChannel = 8;
			}
		}

		if (strNode.compareToIgnoreCase("force_headset_plug") == 0) {
			Node textNode = _node.getChildNodes().item(0);
			forceHeadsetPlug = Short.parseShort(textNode.getNodeValue());
			getItemCount++;
		}

		if (strNode.compareToIgnoreCase("volumeLevelAdjust") == 0) {
			Node textNode = _node.getChildNodes().item(0);
			this.volumeLevelAdjust = Short.parseShort(textNode.getNodeValue());
			getItemCount++;
		}

		return getItemCount;
	}

	/**
	 * Looks up a single model without collecting profiles, and returns false at once for a null
	 * model name.
	 */
	public boolean ReadXMLCfgByModel(String _strManufacture, String _strMP) {
		boolean bFindSettingSuport = false;

		if (null != _strMP) {
			bFindSettingSuport = this.ReadXMLCfgByModel(_strManufacture, _strMP, null);
		}

		return bFindSettingSuport;
	}

	/**
	 * Reparses the file on each call into a local document, leaving the shared doc field
	 * untouched. Within every element named _strManufacture, it applies the settings of each child
	 * whose restored tag name equals _strMP. It returns true when at least eight counted settings
	 * were applied across all matches. When configParameters is given, every element child of the
	 * manufacturer element, DebugMode included, also becomes a StructConfigParameters added to the
	 * queue.
	 */
	public boolean ReadXMLCfgByModel(String _strManufacture, String _strMP,
			AbstractQueue<StructConfigParameters> configParameters) {
		Document doc = null;
		DocumentBuilderFactory docBuilderFactory = null;
		DocumentBuilder docBuilder = null;
		boolean bFindSettingSuport = false;
		int getItemCount = 0;

		try {
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			disableExternalEntities(docBuilderFactory);
			docBuilder = docBuilderFactory.newDocumentBuilder();
			FileInputStream fis = new FileInputStream(this._strFileName);
			try {
				doc = docBuilder.parse(fis);
			} finally {
				fis.close();
			}
			// Elements are found anywhere in the document by tag name, so a manufacturer tag may
			// appear more than once, and each occurrence is scanned.
			NodeList nodeList = doc.getElementsByTagName(_strManufacture);
			String strSettings = "DebugMode";

			for (int i = 0; i < nodeList.getLength(); i++) {
				Node myNd = doc.getElementsByTagName(_strManufacture).item(i);

				if (null != myNd) {
					loop_node: for (Node node = myNd.getFirstChild(); node != null; node = node.getNextSibling()) {
						if (node.getNodeType() == Node.ELEMENT_NODE) {

							// With a null _strMP no model is matched, and only profile collection
							// and DebugMode handling apply.
							if (_strMP != null) {
								String modelName_originalForm = this.xmlTagName_restoreFromLegalXmlForm(node.getNodeName());
								if (_strMP.compareToIgnoreCase(modelName_originalForm) == 0) {
									// An optional device attribute restricts the entry to the
									// listed devices. With device="alpha;beta", the entry applies
									// only when Build.DEVICE equals alpha or beta, ignoring case;
									// entries are not trimmed. With no attribute, the entry
									// applies on every device.
									Node attrNode = node.getAttributes().getNamedItem("device");
									if (null != attrNode) {
										String deviceString = attrNode.getNodeValue();
										Log.e("Device String", deviceString);
										if (deviceString != null) {
											boolean deviceNameFound = false;
											for (String device : deviceString.split(";")) {
												if (device.equalsIgnoreCase(Build.DEVICE)) {
													deviceNameFound = true;
													break;
												}
											}
											// model entry restricted to other devices: skip it
											if (!deviceNameFound)
												continue loop_node;
										}
									}

									for (Node _node = node.getFirstChild(); _node != null; _node = _node
											.getNextSibling()) {
										if (_node.getNodeType() == Node.ELEMENT_NODE) {
											// Counts add up over every matching entry, so two
											// matching entries with four counted tags each also
											// reach the threshold of eight.
											getItemCount += getConfigFromNode(_node);
										}
									}
								}
							}

							if (configParameters != null) {
								// Resets the working fields before each profile so values from the
								// previous sibling do not leak in. highThreshold, lowThreshold,
								// min, max and the val version string are not reset, so they carry
								// over when an entry omits them. After this block the getters
								// report the last profile parsed, not the model matched above.
								this.defaultProfileParam();

								Node _node = node.getFirstChild();
								while (_node != null) {
									if (_node.getNodeType() == Node.ELEMENT_NODE) {
										this.getConfigFromNode(_node);
									}

									_node = _node.getNextSibling();
								}

								String modelName_originalForm = this
										.xmlTagName_restoreFromLegalXmlForm(node.getNodeName());
								StructConfigParameters newConfig = this.getConfig(modelName_originalForm);
								// Profiles built under a manufacturer tag starting with templates
								// or prefix_vr_ are marked as using voice recognition.
								if (_strManufacture.startsWith("templates") || _strManufacture.startsWith("prefix_vr_"))
									newConfig.setUseVoiceRecognition((short) 1);
								configParameters.add(newConfig);
							}

							// DebugMode/enableLog turns logging off for 0 and on for any other
							// integer; for example, 2 gives true.
							if (strSettings.compareToIgnoreCase(node.getNodeName()) == 0) {
								for (Node _node = node.getFirstChild(); _node != null; _node = _node.getNextSibling()) {
									if (_node.getNodeType() == Node.ELEMENT_NODE) {
										String strNode = _node.getNodeName();
										if (strNode.compareToIgnoreCase("enableLog") == 0) {
											Node textNode = _node.getChildNodes().item(0);
											int vv = Integer.parseInt(textNode.getNodeValue());
											if (vv == 0)
												bSaveLog = false;
											else
												bSaveLog = true;
										}
									}
								}
							}
						}
					}
				}

			}
			doc = null;
			docBuilderFactory = null;
			docBuilder = null;
		} catch (IOException e) {
			doc = null;
			docBuilderFactory = null;
			docBuilder = null;
		} catch (SAXException e) {
			e.printStackTrace();
			doc = null;
			docBuilderFactory = null;
			docBuilder = null;
		} catch (ParserConfigurationException e) {
			doc = null;
			docBuilderFactory = null;
			docBuilder = null;
		} finally {
			doc = null;
			docBuilderFactory = null;
			docBuilder = null;
		}

		// A match with InputFreq, OutputFreq, RecBuffSize, ReadRecBuffSize, WaveDirct,
		// highThreshold, lowThreshold and min counts 8 and returns true. Seven counted tags, or a
		// file that failed to load, return false.
		if (getItemCount >= 8)
			bFindSettingSuport = true;

		return bFindSettingSuport;
	}

	/**
	 * Copies the current working fields into a new StructConfigParameters under the given model
	 * name, so call it only once the fields hold the parsed profile. Support statuses and the log
	 * flag are not copied.
	 */
	private StructConfigParameters getConfig(String strModel) {
		StructConfigParameters myConfigParams = new StructConfigParameters();
		myConfigParams.setDirectionOutputWave(this.getDirectionOutputWave());
		myConfigParams.setVersionToTestOtherDirection(this.versionToTestOtherDirection);

		myConfigParams.setWaveDirection(this.getWaveDirection());
		myConfigParams.setFrequenceInput(this.getFrequenceInput());
		myConfigParams.setFrequenceOutput(this.getFrequenceOutput());

		myConfigParams.sethighThreshold(this.gethighThreshold());
		myConfigParams.setlowThreshold(this.getlowThreshold());

		myConfigParams.setBaudRate(this.getBaudRate());
		myConfigParams.setMin(this.getMin());
		myConfigParams.setMax(this.getMax());

		myConfigParams.setPreAmbleFactor(this.getPreAmbleFactor());
		myConfigParams.setRecordBufferSize(this.getRecordBufferSize());
		myConfigParams.setRecordReadBufferSize(this.getRecordReadBufferSize());

		myConfigParams.setPowerupLastBeforeCMD(this.getPowerupLastBeforeCMD());
		myConfigParams.setPowerupWhenSwipe(this.getPowerupWhenSwipe());
		myConfigParams.setForceHeadsetPlug(this.getForceHeadsetPlug());

		myConfigParams.setModelNumber(strModel);

		myConfigParams.setShuttleChannel(this.getShuttleChannel());
		myConfigParams.setVolumeLevelAdjust(this.getVolumeLevelAdjust());
		return myConfigParams;
	}

	/**
	 * Builds one byte array from the document. It first writes the Base64-decoded tag names and
	 * texts under each Summary Version element. It then writes those of every setting inside each
	 * model entry of the manufacturer tags listed under Summary/PhoneList. The cached doc is
	 * reused when set; otherwise the file is parsed into that field. On an I/O or parse failure,
	 * the bytes gathered so far are still returned.
	 */
	private byte[] ReadAllXMLData() {
		DocumentBuilderFactory docBuilderFactory = null;
		DocumentBuilder docBuilder = null;
		byte[] bytes = (byte[]) null;
		List<String> _listPhone = new ArrayList<String>();

		_listPhone.clear();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			if (doc == null) {
				docBuilderFactory = DocumentBuilderFactory.newInstance();
				disableExternalEntities(docBuilderFactory);
				docBuilder = docBuilderFactory.newDocumentBuilder();
				FileInputStream fis = new FileInputStream(this._strFileName);
				try {
					doc = docBuilder.parse(fis);
				} finally {
					fis.close();
				}
			}
			NodeList nodeListSummary = doc.getElementsByTagName("Summary");
			String strPhonelist = "PhoneList";
			String strSDKVersion = "Version";
			for (int i = 0; i < nodeListSummary.getLength(); i++) {
				Node myNd = doc.getElementsByTagName("Summary").item(i);
				if (null != myNd) {
					for (Node node = myNd.getFirstChild(); node != null; node = node.getNextSibling()) {
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							if (strPhonelist.compareToIgnoreCase(node.getNodeName()) == 0) {
								for (Node _node = node.getFirstChild(); _node != null; _node = _node.getNextSibling()) {
									if (_node.getNodeType() == Node.ELEMENT_NODE) {
										Node textNode = _node.getChildNodes().item(0);
										_listPhone.add(textNode.getNodeValue());
									}
								}
							}

							if (strSDKVersion.compareToIgnoreCase(node.getNodeName()) == 0) {
								for (Node _node = node.getFirstChild(); _node != null; _node = _node.getNextSibling()) {
									if (_node.getNodeType() == Node.ELEMENT_NODE) {
										String strNode = _node.getNodeName();
										Node textNode = _node.getChildNodes().item(0);
										baos.write(getBytesFromString(strNode));
										baos.write(getBytesFromString(textNode.getNodeValue()));
									}
								}
							}
						}
					}
				}
			}
			// Each PhoneList text is used as a tag name, nested as manufacturer element, then
			// model entry, then setting element.
			for (int i = 0; i < _listPhone.size(); i++) {
				NodeList nodeList = doc.getElementsByTagName(_listPhone.get(i));
				for (int j = 0; j < nodeList.getLength(); j++) {
					Node myNd = doc.getElementsByTagName(_listPhone.get(i)).item(j);
					if (null != myNd) {
						for (Node node = myNd.getFirstChild(); node != null; node = node.getNextSibling()) {
							if (node.getNodeType() == Node.ELEMENT_NODE) {
								for (Node _node = node.getFirstChild(); _node != null; _node = _node.getNextSibling()) {
									if (_node.getNodeType() == Node.ELEMENT_NODE) {
										String strNode = _node.getNodeName();
										Node textNode = _node.getChildNodes().item(0);
										baos.write(getBytesFromString(strNode));
										baos.write(getBytesFromString(textNode.getNodeValue()));
									}
								}
							}
						}
					}
				}
			}
			docBuilderFactory = null;
			docBuilder = null;

		} catch (IOException e) {
			docBuilderFactory = null;
			docBuilder = null;
		} catch (SAXException e) {
			e.printStackTrace();
			docBuilderFactory = null;
			docBuilder = null;
		} catch (ParserConfigurationException e) {
			docBuilderFactory = null;
			docBuilder = null;
		} finally {
			docBuilderFactory = null;
			docBuilder = null;
		}
		bytes = baos.toByteArray();
		return bytes;
	}

	/**
	 * Working state for the profile being parsed. The initial values here match those restored by
	 * defaultProfileParam.
	 */
	private short directionOutputWave = 0;
	private String versionToTestOtherDirection = null;
	private int iWaveDirection = 0;
	private int iInputFreq = 32000;
	private int iOutputFreq = 48000;
	private short highThreshold;
	private short lowThreshold;
	private short min;
	private short max;
	private int baudRate = 9600;
	private short preAmbleFactor = 10;
	private int iRecordReadBufferSize = 0;
	private int iRecordBufferSize = 0;
	private short powerupWhenSwipe = 0;
	private short powerupLastBeforeCMD = 200;
	private byte shuttleChannel = 0x30;
	private short forceHeadsetPlug = 0;

	private String _strFileName = null;
	private boolean bSaveLog = false;
	private short volumeLevelAdjust = 0;
	private short SDKMajorVersion = 0;
	private short SDKMinorVersion = 0;
	private short XMLBuildVersion = 0;
	private String dataMessageDigest = null;
	/**
	 * Holds one slot per ReaderType ordinal. Entries stay null until readSupportStatusString fills
	 * them, and they persist across parses because nothing here clears them.
	 */
	private uniMagReader.SupportStatus[] supportStatuses = new uniMagReader.SupportStatus[uniMagReader.ReaderType.values().length];

	/**
	 * Parses semicolon-separated reader=status pairs, ignoring case. The keys um2g, ump, um2 and
	 * shuttle map to reader types, and u, s and m map to statuses. A pair without exactly one "=",
	 * or with an unknown key or status, is skipped and leaves its slot unchanged. For example,
	 * "UMP=S;foo=U;UM2" updates only UM_PRO.
	 */
	private void readSupportStatusString(String statusString) {
		// format: "UMP=S;UM2=U;UM2G=S"
		String[] kvs = statusString.split(";");
		uniMagReader.ReaderType readerType;
		uniMagReader.SupportStatus sup;
		for (String kv : kvs) {
			String[] k_v = kv.split("=");
			if (k_v.length == 2) {
				String um = k_v[0].trim().toLowerCase();
				String s = k_v[1].trim().toLowerCase();
				if (um.equalsIgnoreCase("um2g"))
					readerType = uniMagReader.ReaderType.UM;
				else if (um.equalsIgnoreCase("ump"))
					readerType = uniMagReader.ReaderType.UM_PRO;
				else if (um.equalsIgnoreCase("um2"))
					readerType = uniMagReader.ReaderType.UM_II;
				else if (um.equalsIgnoreCase("shuttle"))
					readerType = uniMagReader.ReaderType.SHUTTLE;
				else
					continue;

				if (s.equalsIgnoreCase("u"))
					sup = uniMagReader.SupportStatus.UNSUPPORTED;
				else if (s.equalsIgnoreCase("s"))
					sup = uniMagReader.SupportStatus.SUPPORTED;
				else if (s.equalsIgnoreCase("m"))
					sup = uniMagReader.SupportStatus.MAYBE_SUPPORTED;
				else
					continue;

				this.supportStatuses[readerType.ordinal()] = sup;
			}
		}
	}

	/**
	 * Restores the per-profile defaults before each entry is parsed. Thresholds, min, max, the
	 * version string and the support statuses are left as they are.
	 */
	private void defaultProfileParam() {
		this.directionOutputWave = 0;

		this.iWaveDirection = 0;
		this.iInputFreq = 32000;
		this.iOutputFreq = 48000;

		this.baudRate = 9600;
		this.preAmbleFactor = 10;

		this.iRecordReadBufferSize = 0;
		this.iRecordBufferSize = 0;

		this.powerupWhenSwipe = 000;
		this.powerupLastBeforeCMD = 200;

		this.shuttleChannel = (byte) 0x30;
		this.forceHeadsetPlug = 0;
		volumeLevelAdjust = 0;
	}
}
