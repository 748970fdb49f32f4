/*
 * Holds the settings of a product license and fills them from a Base64-encoded file or string.
 * parseLicense decodes the bytes, cuts off everything from the signature marker on, and runs a SAX
 * parse. Its inner handler maps each element to a Key and calls the matching protected setter by
 * reflection, with the Key's type deciding how the text is converted. Key also supplies the
 * defaults that initFields applies at construction and before reload. Once a parsed license passes
 * isValid, its raw bytes are kept so writeLicense can save them again.
 */
package solrafen.frameworks.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class License
{
  /**
   * Each constant ties an XML tag inside one section to a field type and a default. Both the
   * handler and initFields find the setter from the constant's name, so a new constant needs a
   * setter named to match.
   */
  public enum Key
  {

    ACCOUNTS                      (Section.LICENSE, "ACCOUNTS",	                       int.class,  Integer.MAX_VALUE),
    CONC_CLIENTS                  (Section.LICENSE, "UNIQUE_CONCURRENT_LOGINS",        int.class,  Integer.MAX_VALUE),
    CONNECT                       (Section.LICENSE, "CONNECT_ENABLED",                 boolean.class, true),
    CUSTOMER_ID                   (Section.LICENSE, "CUSTOMER_ID",			           String.class,""),
    EXPIRATION_DATE               (Section.LICENSE, "EXPIRATION_DATE",		           String.class,""),
    GROUP_CONF                    (Section.LICENSE, "GROUP_CONFIGURATION_ENABLED",     boolean.class, true),
    GUI                           (Section.LICENSE, "DESKTOP_GUI_ENABLED",             boolean.class, true),
    HTTP_FALLBACK_SERVER_ENABLED  (Section.LICENSE, "HTTP_FALLBACK_SERVER_ENABLED",    boolean.class,  true),
    LICENSE_ID                    (Section.LICENSE, "LICENSE_ID",			               String.class,""),
    MAX_BW_KBPS                   (Section.LICENSE, "MAXIMUM_BANDWIDTH",		       long.class,9223372036854775L),
    MAX_LAN_BW_KBPS               (Section.LAN,     "MAXIMUM_BANDWIDTH",		       long.class,-1L),
    PRODUCT_ID                    (Section.LICENSE, "PRODUCT_ID",		               String.class,""),
    SHARED_CONN                   (Section.LICENSE, "SHARED_ENDPOINTS_ENABLED",        boolean.class, true)
    ;

    /**
     * Matches case-insensitively and only within the given section, so MAXIMUM_BANDWIDTH resolves
     * to MAX_BW_KBPS under LICENSE and to MAX_LAN_BW_KBPS under LAN; returns null when nothing
     * matches.
     */
    public static final Key fromXMLTag(Section pSection, String pXmlTag)
    {
      for(Key val : values())
      {
        if (val.mSection == pSection &&
            val.mXmlTag.equalsIgnoreCase(pXmlTag))
        {
          return val;
        }
      }

      return null;
    }

    public final Class<?> mClazz;
    /**
     * The boxed default must suit mClazz, because it is cast to Integer or Long, or passed to the
     * setter as it is.
     */
    public final Object   mDefault;
    public final Section  mSection;
    public final String   mXmlTag;

    Key(Section pSection, String pXmlTag, Class<?> pClazz, Object pDefault)
    {
      mSection = pSection;
      mXmlTag  = pXmlTag;
      mClazz   = pClazz;
      mDefault = pDefault;
    }

    public Object getDefault()
    {
      return mDefault;
    }
  }

  /**
   * Part of the document a value belongs to; LAN values come only from ELEM blocks whose state is
   * lan.
   */
  private enum Section
  {LAN, LICENSE}

  /**
   * SAX callbacks that track which section is open, collect element text and write each recognised
   * value straight into the enclosing License.
   */
  private class MyHandler extends org.xml.sax.helpers.DefaultHandler
  {
    /**
     * Text collected since the last start tag or handled end tag.
     */
    private String mContent  = "";
    private boolean mEolReached = false;
    private boolean mLicenseV3 = false;
    /**
     * Local name of the first element seen; its end tag marks the end of the license.
     */
    private String  mRootTag    = null;
    private Section mSection    = null;

    /**
     * May be called several times for one element, so text is appended rather than replaced.
     */
    public void characters(char[] ch, int start, int length) throws SAXException
    {
      mContent += new String(ch, start, length);
    }

    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
      if(pLocalName.equals(mRootTag))
      {
        // Record that the end was reached; later parse errors are then ignored
        mEolReached = true;
        mSection = null;
        return;
      }
      
      // Outside a section, for example before the first ELEM of a LICENSES document, elements are
      // skipped.
      if (mSection == null)
        return;
                
      // Closing LICENSE or ELEM ends the current section; a LICENSE root has already been handled
      // by the root check above.
      if (pLocalName.equalsIgnoreCase("LICENSE") ||
          pLocalName.equalsIgnoreCase("ELEM"))
      {
        mSection = null;
        return;
      }
      
      // Looked up by qualified name, while the checks above use the local name. An unknown tag is
      // skipped, and its text stays in mContent until the next start tag clears it.
      Key key = Key.fromXMLTag(mSection, pQName);
      if (key == null)
        return;
      
      mContent = mContent.trim();
      try
      {
        // The setter name comes from camelizing SET_ plus the constant name, which the setters
        // below match, as with setMaxBwKbps. Because reflection is used, a missing setter shows up
        // only as a logged NoSuchMethodException.
        final Method method = License.class.getDeclaredMethod(StringUtils.camelizeUnderscored("SET_" + key.name(), false), key.mClazz);
        if (key.mClazz == int.class)
        {
          // The key's default is handed to the conversion as its fallback argument.
          method.invoke(License.this,
                        ConversionUtils.intFromString(mContent, (Integer)key.mDefault, false));
        }
        else if (key.mClazz == long.class)
        {
          method.invoke(License.this,
                        ConversionUtils.longFromString(mContent, (Long)key.mDefault, false));
          // Values above the ceiling are clamped, so a tag holding 9223372036854775807 is stored
          // as 9223372036854775.
          if (key == Key.MAX_BW_KBPS &&
              getMaxBwKbps() > 9223372036854775L)
          {
            // Cap the bandwidth limit
            setMaxBwKbps(9223372036854775L);
          }
          else if (key == Key.MAX_LAN_BW_KBPS &&
                   getMaxLanBwKbps() > 9223372036854775L)
          {
            // Cap the bandwidth limit
            setMaxLanBwKbps(9223372036854775L);
          }
        }
        else if(key.mClazz == boolean.class)
        {
          // Only the text yes, in any case, gives true; true, 1 or an empty element all give
          // false.
          method.invoke(License.this, mContent.equalsIgnoreCase("yes"));
        }
        else
        {
          method.invoke(License.this, mContent);
        }
      }
      catch (NoSuchMethodException e)
      {
        // A failure is logged and parsing goes on with the next element.
        LOGGER.error(e.getLocalizedMessage(), e);
      }
      catch (InvocationTargetException e)
      {
        LOGGER.error(e.getLocalizedMessage(), e);
      }
      catch (IllegalAccessException e)
      {
        LOGGER.error(e.getLocalizedMessage(), e);
      }
      // Cleared so that the next value starts empty.
      mContent = "";
    }
    
    /**
     * mContent is reset on every start tag, so only text after the latest opening tag counts.
     */
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException
    {
      // The first element decides the format. LICENSES turns on per-ELEM sections, LICENSE opens
      // the LICENSE section at once, and any other root leaves no section open, so no values are
      // read.
      if (mRootTag == null)
      {
        mRootTag = pLocalName;
        if (pLocalName.equalsIgnoreCase("LICENSES"))
        {
          mLicenseV3 = true;
        }
        else if (pLocalName.equalsIgnoreCase("LICENSE"))
        {
          mSection = Section.LICENSE;
        }
        
        // Without a version attribute on the root, version stays as initFields left it, empty.
        String v = pAttributes.getValue("version");
        if (v != null)
        {
          setVersion(v);
        }
      }
      else if(mLicenseV3 &&
              pLocalName.equalsIgnoreCase("ELEM"))
      {
        // An ELEM whose state is neither default nor lan leaves the section as it was, which after
        // a closed ELEM is none.
        String state = pAttributes.getValue("state");
        if ("default".equalsIgnoreCase(state))
        {
          mSection = Section.LICENSE;
        }
        else if("lan".equalsIgnoreCase(state))
        {
          mSection = Section.LAN;
        }
      }
      mContent = "";
    }
  };
  
  // marks where the signature starts in the decoded license
  static final String LICENSE_SIGNATURE  = "==SIGNATURE==";
  
  /**
   * Created through LogUtils, so its level follows the global debug and off switches.
   */
  private static final Logger LOGGER = LogUtils.getLogger(License.class);

  private int accounts;
  private int concClients;
  private boolean connect;
  private String customerId;
  private String expirationDate;
  private boolean groupConf;
  private boolean gui;
  private boolean httpFallbackServerEnabled;
  /**
   * Raw, still encoded bytes of the last license that passed isValid; writeLicense requires them
   * to be set.
   */
  private byte[] licenseContents;
  private String licenseId;
  private long maxBwKbps;
  private long maxLanBwKbps;
  /**
   * Path given to the last loadFile, read again by reload.
   */
  private String mPath;
  private String productId;
  private boolean sharedConn;
  private String version;
  
  public License()
  {
    initFields();
  }
  
  /**
   * Base64-decodes the buffer and reads it as UTF-8, trimmed. An ArrayIndexOutOfBoundsException
   * while decoding becomes a SAXException, so callers handle it like a parse error.
   */
  protected String decodeLicense(byte[] buffer) throws SAXException
  {
    Base64 decode = new Base64();
    String result = null;
    try
    {
      result = new String(decode.decode(buffer), "UTF-8").trim();
    }
    catch (UnsupportedEncodingException e)
    {
      // UTF-8 is always supported by the platform, so this branch is not expected to run.
      throw new Error(e);
    }
    catch(ArrayIndexOutOfBoundsException e)
    {
      throw new SAXException("Corrupted License");
    }
    LOGGER.debug("License: " + result);
    return result;
  }
    
  public int getAccounts()
  {
    return accounts;
  }
  
  public int getConcClients()
  {
    return concClients;
  }
  
  public String getCustomerId()
  {
    return customerId;
  }
  
  public String getExpirationDate()
  {
    return expirationDate;
  }

  /**
   * With the LAN default of -1, a maxBwKbps of 5000 is returned; a LAN limit of 8000 would be
   * returned instead.
   */
  public long getGreatestBwLimitKbps()
  {
    return (maxBwKbps > maxLanBwKbps) ? maxBwKbps : maxLanBwKbps;
  }
  
  public String getLicenseId()
  {
    return licenseId;
  }
  
  public long getMaxBwKbps()
  {
    return maxBwKbps;
  }
  
  public long getMaxLanBwKbps()
  {
    return maxLanBwKbps;
  }
  
  public String getPath()
  {
    return mPath;
  }
  
  public String getProductId()
  {
    return productId;
  }
  
  public String getVersion()
  {
    return version;
  }
  
  /**
   * Puts every Key field back to its default through the same setters the parser uses, and clears
   * the saved bytes, path and version.
   */
  private void initFields()
  {
    licenseContents = null;
    mPath = null;
    version = "";
    
    for(Key key : Key.values())
    {
      try
      {
        final Method method = License.class.getDeclaredMethod(StringUtils.camelizeUnderscored("SET_" + key.name(), false), key.mClazz);
        method.invoke(License.this, key.mDefault);
      }
      catch (NoSuchMethodException e)
      {
        // With assertions on, these flag a Key that has no matching setter; otherwise that field
        // keeps its previous value.
        assert false;
      }
      catch (InvocationTargetException e)
      {
        assert false;
      }
      catch (IllegalAccessException e)
      {
        assert false;
      }
    }
  }
  
  public boolean isConnect()
  {
    return connect;
  }
  
  public boolean isGroupConf()
  {
    return groupConf;
  }

  public boolean isGui()
  {
    return gui;
  }
  
  public boolean isHttpFallbackServerEnabled()
  {
    return httpFallbackServerEnabled;
  }

  public boolean isSharedConn()
  {
    return sharedConn;
  }

  /**
   * Valid only with a non-empty license id and the GUI flag set; since the default id is empty, a
   * fresh License is invalid.
   */
  public boolean isValid()
  {
    return getLicenseId().length() > 0 &&
           isGui();
  }
  
  public void loadFile(String path) throws SAXException, IOException
  {
    // Stored before reading, so reload can use this path even if parsing then fails.
    mPath = path;
    File file = new File(path);
    if (file.length() > Integer.MAX_VALUE)
    {
      assert false;
      // license files larger than 2GB are not expected
      LOGGER.warn("Unexpectedly large license file: " + path);
    }
    InputStream inputStream = new FileInputStream(file);
    // The whole file is read into one buffer sized from the file length.
    byte[] buffer = new byte[(int)file.length()];
    try
    {
      inputStream.read(buffer);
    }
    catch (IOException e)
    {
      throw e;
    }
    finally
    {
      inputStream.close();
    }

    parseLicense(buffer);
  }
  
  public void loadString(String license) throws SAXException, IOException
  {
    // The string's UTF-8 bytes, still Base64, take the same path as file contents.
    parseLicense(license.getBytes("UTF-8"));
  }
  
  /**
   * Fields missing from the document keep their current values, so loading into a used instance
   * mixes old and new values unless initFields runs first, as reload does.
   */
  protected void parseLicense(byte[] buffer) throws SAXException, IOException
  {
    String xmlString = decodeLicense(buffer);
    final String strippedLicense = retrieveXmlLicense(xmlString);
    LOGGER.debug(strippedLicense);
    XMLReader reader = XMLReaderFactory.createXMLReader();
    // Do not resolve external entities
    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    MyHandler handler = new MyHandler();
    reader.setContentHandler(handler);
    // The handler also receives errors; DefaultHandler throws on fatal errors, which ends up in
    // the catch below.
    reader.setErrorHandler(handler);
    
    try
    {
      reader.parse(new InputSource(new StringReader(strippedLicense)));
    }
    catch(SAXParseException sex)
    {
      // Only ignore the exception if we made it to the end
      if(!handler.mEolReached)
        throw sex;
      LOGGER.debug("End of license reached, ignoring: " + sex);
    }

    // Only a valid license keeps its bytes for writeLicense.
    if (isValid())
    {
      licenseContents = buffer;
    }
  }

  public void reload() throws SAXException, IOException
  {
    // Read before initFields, which clears mPath.
    final String path = getPath();
    assert path != null;
    initFields();
    loadFile(path);
  }
  
  protected String retrieveXmlLicense(String pDecoded)
  {
    // For decoded text such as <LICENSE>..</LICENSE>==SIGNATURE==xyz, everything before the marker
    // is returned; without a marker the whole text comes back.
    int pos = pDecoded.indexOf(LICENSE_SIGNATURE);
    return(pos >= 0 ? pDecoded.substring(0, pos) : pDecoded);
  }
  
  protected void setAccounts(int accounts)
  {
    this.accounts = accounts;
  }
  
  protected void setConcClients(int concClients)
  {
    this.concClients = concClients;
  }
  
  protected void setConnect(boolean connect)
  {
    this.connect = connect;
  }
  
  protected void setCustomerId(String customerId)
  {
    this.customerId = customerId;
  }

  protected void setExpirationDate(String expirationDate)
  {
    this.expirationDate = expirationDate;
  }
  
  protected void setGroupConf(boolean groupConf)
  {
    this.groupConf = groupConf;
  }
  
  protected void setGui(boolean gui)
  {
    this.gui = gui;
  }
  
  protected void setHttpFallbackServerEnabled(boolean p_Enabled)
  {
    httpFallbackServerEnabled = p_Enabled;
  }

  protected void setLicenseId(String licenseId)
  {
    this.licenseId = licenseId;
  }

  protected void setMaxBwKbps(long maxBwKbps)
  {
    this.maxBwKbps = maxBwKbps;
  }
  
  protected void setMaxLanBwKbps(long pMaxLanBwKbps)
  {
    maxLanBwKbps = pMaxLanBwKbps;
  }
  
  protected void setPath(String path)
  {
    mPath = path;
  }
  
  protected void setProductId(String productId)
  {
    this.productId = productId;
  }
  
  protected void setSharedConn(boolean sharedConn)
  {
    this.sharedConn = sharedConn;
  }
  
  protected void setVersion(String version)
  {
    this.version = version;
  }
  
  /**
   * Overwrites the file with the stored encoded bytes, not the decoded XML, so the result can be
   * read again by loadFile.
   */
  public void writeLicense(String path) throws IOException, ProcessException
  {
    assert licenseContents != null;
    FileOutputStream fos = new FileOutputStream(path, false);
    try
    {
      fos.write(licenseContents);
      // On Linux and Mac the file is set to mode 664; any text in the second element of the result
      // is logged as an error and does not stop the method.
      if(MiscUtils.isLinux() || MiscUtils.isMac())
      {
        String [] chmodResult = ProcessUtils.execProcessAndWait(new String[]{"chmod", "664", path}, null);
        if(chmodResult[1].length() != 0)
        {
          LOGGER.error("Error setting file permissions for " + path + ": " + chmodResult[1]);
        }
      }
    }
    finally
    {
      // Closed even when the write or chmod fails.
      fos.close();
    }
  }
}
