/*
 * Loads a settings menu definition from XML into a SettingMenu object. The object holds a list of
 * submenus, whose fields carry display, dependency and endpoint attributes, and a list of named
 * dropdown option sets. getSettingsFromXml first asks getVersionFile for a matching versioned copy
 * in the app's files directory. When none is found, it falls back to the bundled asset of the same
 * name. Text ids are resolved through LanguageLoaderSingleton as they are read. Each parse also
 * refills the static rootMenus list, which all instances share and which is reset at the start of
 * every call.
 */
package com.peldavia.common.utils;

import android.content.Context;

import com.peldavia.common.logging.Logs;
import com.peldavia.model.entities.DropDownfieldsets;
import com.peldavia.model.entities.DropDownfieldsetsFields;
import com.peldavia.model.entities.SettingSubMenu;
import com.peldavia.model.entities.SettingSubMenuField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SettingMenu{
	/**
	 * Returns an open stream to the first file in the app's files directory that passes the
	 * version filter; the stream is returned open. When nothing matches or any step throws, it
	 * logs and returns null.
	 */
	public static InputStream getVersionFile(Context context,String file) {

		 File[] versionFile;

			try {
				// Versioned files are named "<name>-<min>-<max>.<ext>"
				FilenameFilter v = new FilenameFilter() {

				    public boolean accept(File dir, String name) {
				    	
				    	// Example: for file "settings.xml" and candidate "settings-600-700.xml",
				    	// versions becomes {"settings","600","700"}. The prefix matches and 615
				    	// lies within 600..700, so the candidate is accepted.
				    	String[] parts = name.split("\\.");
				    	String[] versions = parts[0].split("-");
				    	String[] fileparts = file.split("\\.");
				    	
				    	// This is a prefix match, so a candidate whose base name only starts with
				    	// the requested base name also qualifies. Names without exactly two
				    	// version parts after the base are rejected.
				    	if (versions[0].startsWith(fileparts[0])) {
				    		if (versions.length == 3) {
				    			// A non-numeric version part throws here, which ends the whole
				    			// listing and leads to the null return below.
				    			Double versionMin = Double.parseDouble(versions[1]);
				    			Double versionMax = Double.parseDouble(versions[2]);
				    			// Parses to 615.0; a candidate is kept only when this value lies
				    			// inclusively between its min and max.
				    			Double controller = Double.parseDouble("0615");
				    			if (controller >= versionMin && controller <= versionMax ) {
				    				return true;
				    			}
				    		}
				    			
				    	} else{
				    		return false;
				    	}
				    	
				    	return false;
				    }
				};

				// listFiles gives no ordering guarantee, so when several candidates match, which
				// one is used is not fixed.
				versionFile = context.getFilesDir().listFiles(v);

				// An empty match list makes this index throw, which lands in the catch and returns
				// null.
				FileInputStream pf = new FileInputStream(versionFile[0]);
				return pf;

			} catch (Exception e) {
				Logs.getInstance().createLog("An error occured reading setup xml file " + file, TimeUtils.getNow());
				return null;

			}


	}
	/**
	 * Builds a new SettingMenu from the given file. Any exception is printed and the object is
	 * returned with whatever was filled before the failure, so menuName and arrayDropDownfieldsets
	 * may still be null.
	 */
	public static SettingMenu getSettingsFromXml(Context context,String file) {
		
		InputStream pf;
		
		final String txtId = "txtid";
		
		SettingMenu settingMenu = new SettingMenu();
		// rootMenus is static, so it is emptied first to hold only the udp roots from this file.
		rootMenus.clear();
		
		try{
			InputStream versionFile = getVersionFile(context, file);
			
			if (versionFile != null) {
				pf = versionFile;
			} else {
				// With no versioned copy, the bundled asset with the same name is read instead.
				pf = context.getResources().getAssets().open(file);
			}
			
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(pf);
			Element element = doc.getDocumentElement();
			// Merges adjacent text nodes so that child text values come back whole.
			element.normalize();
			
			
			
			// The first version and menu elements are required, along with their min, max and
			// txtid attributes. A missing one throws and stops parsing.
			Node node = doc.getElementsByTagName("version").item(0);
			Node VersionMin = node.getAttributes().getNamedItem("min");
			Node VersionMax = node.getAttributes().getNamedItem("max");
			NodeList nodeListMenu = doc.getElementsByTagName("menu");
			Node MenuNode = nodeListMenu.item(0);
			Node NodeSettingMenuTxtId = MenuNode.getAttributes().getNamedItem(txtId);
			
			// Unlike submenu and field ids, the menu's txtid is stored raw rather than looked up.
			settingMenu.menuName = NodeSettingMenuTxtId.getNodeValue();
			String v = "min:"+VersionMin.getNodeValue()+"max:"+VersionMax.getNodeValue();
			settingMenu.setVersionMax(String.valueOf(VersionMax.getNodeValue()));
			settingMenu.setVersionMin(String.valueOf(VersionMin.getNodeValue()));
			
			

			NodeList nodeListSettingSubMenu = doc.getElementsByTagName("submenu");

			ArrayList<SettingSubMenu> arraySettingSubMenus = new ArrayList<SettingSubMenu>();
			
			for (int i = 0; i < nodeListSettingSubMenu.getLength(); i++) {


				final 	SettingSubMenu settingSubMenu = new SettingSubMenu();

				Node NodeSettingSubMenu = nodeListSettingSubMenu.item(i);
				Node NodeSettingSubMenuName = NodeSettingSubMenu.getAttributes().getNamedItem("name");
				Node NodeSettingSubMenuTxtId = NodeSettingSubMenu.getAttributes().getNamedItem(txtId);
				settingSubMenu.setTxtId(LanguageLoaderSingleton.getStringFromLanguage(NodeSettingSubMenuTxtId.getNodeValue()));


				if(NodeSettingSubMenu instanceof Element){

					Element elementSettingSubMenu = (Element) NodeSettingSubMenu;
					// Collects every field element under this submenu, at any depth.
					NodeList nodeListField = elementSettingSubMenu.getElementsByTagName("field");

					ArrayList<SettingSubMenuField> subMenuFields = new ArrayList<SettingSubMenuField>();

					for (int j = 0; j < nodeListField.getLength(); j++) {

						Node NodeSettingSubMenuField = nodeListField.item(j);

						SettingSubMenuField settingSubMenuField = new SettingSubMenuField();
						Node Fieldstxtid = NodeSettingSubMenuField.getAttributes().getNamedItem(txtId);
						Node Fieldshelptxtid = NodeSettingSubMenuField.getAttributes().getNamedItem("helptxtid");
						Node Fieldstype = NodeSettingSubMenuField.getAttributes().getNamedItem("type");
						Node Fielddependency = NodeSettingSubMenuField.getAttributes().getNamedItem("udpdependency");
						Node FielddependencyValue = NodeSettingSubMenuField.getAttributes().getNamedItem("udpdependencyvalue");
						Node Fieldreadonly = NodeSettingSubMenuField.getAttributes().getNamedItem("readonly");
						Node Fieldinterval = NodeSettingSubMenuField.getAttributes().getNamedItem("interval");
						Node Fieldauth = NodeSettingSubMenuField.getAttributes().getNamedItem("auth");
						Node Fieldurl = NodeSettingSubMenuField.getAttributes().getNamedItem("url");
						Node Fieldparent = NodeSettingSubMenuField.getAttributes().getNamedItem("parent");

						// The optional attributes parent, url, auth, readonly and interval default
						// to an empty string when absent.
						if(Fieldparent != null) {
							settingSubMenuField.setParent(Fieldparent.getNodeValue());
						} else {
							settingSubMenuField.setParent("");
						}
						if(Fieldurl != null) {
							settingSubMenuField.setUrl(Fieldurl.getNodeValue());
						} else {
							settingSubMenuField.setUrl("");
						}
						if(Fieldauth != null) {
							settingSubMenuField.setAuth(Fieldauth.getNodeValue());
						} else {
							settingSubMenuField.setAuth("");
						}
						// type is required. A dropdown field also requires a fieldset attribute,
						// which names one of the fieldset elements read after the submenus.
						if (Fieldstype.getNodeValue().equals("dropdown")) {
							Node Fieldset = NodeSettingSubMenuField.getAttributes().getNamedItem("fieldset");
							settingSubMenuField.setFieldset(Fieldset.getNodeValue());
						}
						else {
							settingSubMenuField.setFieldset("");
						}
						if(Fieldreadonly != null) {
							settingSubMenuField.setReadOnly(Fieldreadonly.getNodeValue());
						} else {
							settingSubMenuField.setReadOnly("");
						}
						if(Fieldinterval != null) {
							settingSubMenuField.setInterval(Fieldinterval.getNodeValue());
						} else {
							settingSubMenuField.setInterval("");
						}

						Node FieldDegree = NodeSettingSubMenuField.getAttributes().getNamedItem("unittxt");
						Node FieldUdp = NodeSettingSubMenuField.getAttributes().getNamedItem("udp");
												
						if (FieldUdp == null) {
							settingSubMenuField.setFieldudp("");
						} else {
							settingSubMenuField.setFieldudp(FieldUdp.getNodeValue());
							
							// The first dot-separated segment of udp is recorded once in
							// rootMenus, and empty segments are skipped. For example, udp "a.b.c"
							// adds "a" unless it is already present, while ".b" adds nothing.
							String[] udpparts = FieldUdp.getNodeValue().split("\\.");
							if (udpparts.length > 0) {
								if ( !rootMenus.contains(udpparts[0]) && !udpparts[0].equals("") )
									rootMenus.add(udpparts[0]);
								
							}
						}
						
						Node FieldInfo = NodeSettingSubMenuField.getAttributes().getNamedItem("info");
						
						// Unlike the other optional attributes, a missing info is stored as null
						// rather than as an empty string.
						if (FieldInfo == null) {
							settingSubMenuField.setInfo(null);
						} else {
							settingSubMenuField.setInfo(FieldInfo.getNodeValue());
						}

						// When udpdependency is present, udpdependencyvalue must be present too,
						// or this throws.
						if(Fielddependency != null) {
							settingSubMenuField.setUdpDependency(Fielddependency.getNodeValue());
							settingSubMenuField.setUdpDependencyValue(FielddependencyValue.getNodeValue());
						} else {
							settingSubMenuField.setUdpDependency("");
							settingSubMenuField.setUdpDependencyValue("");
						}
						// unittxt is required. The raw reference is kept alongside its looked-up
						// text, and a lookup that returns the text "null" is shown as empty.
						String fieldtxt = LanguageLoaderSingleton.getStringFromLanguage(FieldDegree.getNodeValue());
						String rawUnitLangRef = FieldDegree.getNodeValue();
						if ("null".equals(fieldtxt)) {
							fieldtxt = "";
						}
						settingSubMenuField.setRawUnitLangRef(rawUnitLangRef);
						settingSubMenuField.setFieldUnitTxt(fieldtxt);
						// txtid and helptxtid are required and are stored as looked-up text.
						settingSubMenuField.setFieldsTxtId(LanguageLoaderSingleton.getStringFromLanguage(Fieldstxtid.getNodeValue()));
						settingSubMenuField.setFieldshelptxtid(LanguageLoaderSingleton.getStringFromLanguage(Fieldshelptxtid.getNodeValue(), true));
						// An empty type is stored as "None"; a missing type has already thrown
						// above.
						if (isNullOrEmpty(Fieldstype.getNodeValue())) {
							settingSubMenuField.setFieldstype("None");
						}else
						{
							settingSubMenuField.setFieldstype(Fieldstype.getNodeValue());
						}
						// Index j always equals the list size here, so this appends.
						subMenuFields.add(j,settingSubMenuField);

					}


					subMenuFields.trimToSize();
					settingSubMenu.setSettingSubMenuFields(subMenuFields);
					System.out.println(elementSettingSubMenu.getNodeName()+ " " +  elementSettingSubMenu.getFirstChild().getNodeValue());

				}


				arraySettingSubMenus.add(i,settingSubMenu);
				arraySettingSubMenus.trimToSize();
				// The same list is set on each pass. With no submenu elements, the field keeps its
				// initial empty list.
				settingMenu.setArraySettingSubMenu(arraySettingSubMenus);


			}
						
			final NodeList nodeListDropDownfieldsets = doc.getElementsByTagName("fieldset");
			
			ArrayList<DropDownfieldsets> arrayDropDownFieldsets = new ArrayList<DropDownfieldsets>();
			
			for (int m = 0; m < nodeListDropDownfieldsets.getLength(); m++) {


				final 	DropDownfieldsets dropDownfieldsets = new DropDownfieldsets();

				// Each fieldset element anywhere in the document becomes one dropdown option set,
				// and its name and type attributes are required.
				dropDownfieldsets.setDropDownfieldsetsName(nodeListDropDownfieldsets.item(m).getAttributes().getNamedItem("name").getNodeValue());
				dropDownfieldsets.setDropDownfieldsetsType(nodeListDropDownfieldsets.item(m).getAttributes().getNamedItem("type").getNodeValue());

								
				Node NodeDropDownfieldsets = nodeListDropDownfieldsets.item(m);
				
				if(NodeDropDownfieldsets instanceof Element){

					Element elementNodeDropDownfieldsets = (Element) NodeDropDownfieldsets;
					NodeList nodeListField = elementNodeDropDownfieldsets.getElementsByTagName("field");
								
					ArrayList<DropDownfieldsetsFields> arrayDropDownfieldsetsFields = new ArrayList<DropDownfieldsetsFields>();

					for (int n = 0; n < nodeListField.getLength(); n++) {

						DropDownfieldsetsFields dropDownfieldsetsFields = new DropDownfieldsetsFields();

						Node NodeDropDownfieldsetsFields = nodeListField.item(n);
						// txtid and value are required on each option. controllerType is optional
						// and defaults to empty.
						Node FieldsTxtid = NodeDropDownfieldsetsFields.getAttributes().getNamedItem(txtId);
						dropDownfieldsetsFields.setDropDownfieldsetsFieldstxtid(LanguageLoaderSingleton.getStringFromLanguage(FieldsTxtid.getNodeValue()));
						Node Fieldsvalue = NodeDropDownfieldsetsFields.getAttributes().getNamedItem("value");
						dropDownfieldsetsFields.setDropDownfieldsetsFieldsvalue(Fieldsvalue.getNodeValue());
						
						Node FieldsType = NodeDropDownfieldsetsFields.getAttributes().getNamedItem("controllerType");
						String type = "";
						if (FieldsType != null)
							type = FieldsType.getNodeValue();
						dropDownfieldsetsFields.setType(type);
						
						arrayDropDownfieldsetsFields.add(n,dropDownfieldsetsFields);
						
					}
					
					dropDownfieldsets.setDropDownfieldsetsFields(arrayDropDownfieldsetsFields);

				}

				// Index m always equals the list size here, so this appends in document order.
				arrayDropDownFieldsets.add(m,dropDownfieldsets);

			}
			
			arrayDropDownFieldsets.trimToSize();
				settingMenu.setArrayDropDownfieldsets(arrayDropDownFieldsets);

		}catch (Exception ex){
			ex.printStackTrace();
			

		}
		
		
		return settingMenu;
	}

	public String getMenuName() {
		return menuName;
	}

	public String getVersionMin() {
		return VersionMin;
	}

	public void setVersionMin(String versionMin) {
		VersionMin = versionMin;
	}

	public String getVersionMax() {
		return VersionMax;
	}

	public void setVersionMax(String versionMax) {
		VersionMax = versionMax;
	}

	public ArrayList<SettingSubMenu> getArraySettingSubMenu() {
		return arraySettingSubMenu;
	}

	public void setArraySettingSubMenu(ArrayList<SettingSubMenu> arraySettingSubMenu) {
		this.arraySettingSubMenu = arraySettingSubMenu;
	}
	
	public ArrayList<DropDownfieldsets> getArrayDropDownfieldsets() {
		return arrayDropDownfieldsets;
	}

	public void setArrayDropDownfieldsets(ArrayList<DropDownfieldsets> arrayDropDownfieldsets) {
		this.arrayDropDownfieldsets = arrayDropDownfieldsets;
	}
	
	/**
	 * Returns the live static list, which the next getSettingsFromXml call clears and refills.
	 */
	public static ArrayList<String> getRootMenus() {
		return rootMenus;
	}

	/**
	 * menuName holds the menu's raw txtid. VersionMin and VersionMax hold the text of the version
	 * element's attributes.
	 */
	public  String menuName;
	public  String VersionMin;
	public  String VersionMax;
	/**
	 * Shared by all instances; holds the distinct udp root segments from the most recent parse.
	 */
	private static ArrayList<String> rootMenus = new ArrayList<String>();
	
	/**
	 * True only for null or ""; whitespace counts as non-empty.
	 */
	public static boolean isNullOrEmpty(String myString)
	{
		return myString == null || "".equals(myString);
	}
	
	public  ArrayList<SettingSubMenu> arraySettingSubMenu = new ArrayList<SettingSubMenu>();
	/**
	 * Stays null until a parse reaches the fieldset stage without throwing.
	 */
	public  ArrayList<DropDownfieldsets> arrayDropDownfieldsets;


}
