package solrafen.frameworks.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Information about this product.
 */

public class ProductInfo
{
    public ProductInfo()
    {
    }
    
    /**
     * Associated xml keys
     */
    private enum Key
    {
        NAME("NAME"),
        VERSION("VERSION");
        
        public final String xmlTag;
        
        /**
         * Tag match ignores case; an unknown tag gives null and is skipped.
         */
        public static final Key fromXMLTag(String xmlTag)
        {
            for (Key key : Key.values())
            {
                if (key.xmlTag.equalsIgnoreCase(xmlTag))
                {
                    return key;
                }
            }
            
            return null;
        }
        
        private Key(String xmlTag)
        {
            this.xmlTag = xmlTag;
        }
    }
    
    /**
     * Use an xml reader to get the product information automatically.
     */
    private class MyHandler extends DefaultHandler
    {
        private String currentValue = "";
        private ArrayList<String> path = new ArrayList<String>();
        
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            // Text can arrive in several chunks, so it is joined until the element ends.
            currentValue += new String(ch, start, length);
        }
        
       @Override
        public void endElement(String uri, String localName, String name) throws SAXException
        {
            String value = currentValue.trim();
            currentValue = "";
            
            path.remove(name);
            // Only direct children of the root element are applied; deeper or root-level elements
            // are ignored.
            if (path.size() != 1)
            {
                return;
            }

            Key key = Key.fromXMLTag(name);
            if (key == null)
            {
                return;
            }
            
            // Setters are looked up by name, e.g. setName for NAME
            try
            {
                // The setter name is built from the tag, so NAME maps to setName; a new Key needs
                // a matching setter taking a String.
                Method method = ProductInfo.class.getDeclaredMethod(StringUtils.camelizeUnderscored("SET_" + key.xmlTag, false), String.class);
                method.invoke(ProductInfo.this, value);
            }
            catch (NoSuchMethodException e)
            {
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
        }
        
        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
        {
            currentValue = "";
            path.add(name);
        }
    }
    
    private final Logger LOGGER = LogUtils.getLogger(ProductInfo.class);
    private String name = "Solrafen Unknown Product";
    private String version = "0";
    
    /**
     * @return name without version
     */
    public String getName()
    {
        return name;
    }
    
    /**
     * @return name and version
     */
    public String getNameAndVersion()
    {
        return getName() + " " + getVersion();
    }

    /**
     * @return name without version and "Solrafen ..."
     */
    public String getShortName()
    {
        // Removes every "solrafen" in any case, then trims the leftover spaces.
        return this.name.replaceAll("(?i)solrafen", "").trim();
    }

    /**
     * @return version
     */
    public String getVersion()
    {
        return version;
    }
    /**
     * Load product info from an xml file with fields like name and version
     * @param path The xml file to get the info from
     * @throws IOException 
     * @throws SAXException 
     */
    public void load(String path) throws SAXException, IOException
    {
        XMLReader reader = XMLReaderFactory.createXMLReader();
        // External entities are turned off so the file cannot pull in outside content.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        MyHandler handler = new MyHandler();
        reader.setContentHandler(handler);
        reader.setErrorHandler(handler);
        // The file is read as UTF-8 whatever the declared encoding; fields not in the file keep
        // their defaults. The file is closed whether parsing succeeds or not.
        try (FileInputStream in = new FileInputStream(path))
        {
            reader.parse(new InputSource(new BufferedReader(new InputStreamReader(in, "UTF-8"))));
        }
        
        LOGGER.info("Product: " + this.getNameAndVersion());
    }
    
    /**
     * Set the name.  Done automatically when reading an xml file.
     * @param name
     */
    protected void setName(String name)
    {
        this.name = name;
    }
    
    /**
     * Set the version.  Done automatically when reading an xml file.
     * @param version
     */
    protected void setVersion(String version)
    {
        this.version = version;
    }
    
}
