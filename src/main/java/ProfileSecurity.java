import com.micromuse.ip.ismserver.UtilityErrorlog;
import com.micromuse.ip.ismserver.UtilityXML;
import com.micromuse.ip.ismserver.encryption.ProfileEncryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Command-line tool that encrypts or decrypts the crypt-flagged fields of every XML profile under
 * <home>/ism/profiles/active and inactive. Each profile is copied into backup/security as a .work
 * file, rewritten there, and then swapped into place. The original is kept under backup/security.
 * Almost every failure ends the JVM with exit status 1 rather than throwing.
 */
public final class ProfileSecurity
{
    // Constants which sensitive fields in xml should contain.
    public static final String  CRYPT_ATTRIBUTE = "crypt";
    
    // Possible encoding modes.
    public static final int     ENCRYPTION      = 0;
    public static final int     DECRYPTION      = 1;

    //****************************           
    // OMNIHOME/ism/profiles
    //****************************
    private String profilesDirStr       = null;
    private String profileSchemaFile    = null;
    private String encodingTxt          = null;
    private File   profileDirFile       = null;
    private File   profileDirBackupFile = null;
    private File   profileDirBackupActiveFile   = null;
    private File   profileDirBackupInactiveFile = null;
    private File   allActiveProfiles[]  = null;
    private File   allInactiveProfiles[]= null;
    private File   sensitiveFieldNames[]= null;

    //****************************           
    // Integer value indicating encryption mode as
    // stated in the two constants above.
    //****************************           
    private int     encodingMode        = -1;

    //****************************           
    // A variable which is clearly not final
    // indicating which separator do we use
    // when creating directory structur strings.
    //****************************           
    private static String pathSep       = null;
    
    //****************************   
    // Flags indicating existence of profiles.
    //****************************           
    private boolean profileActiveExists   = false;
    private boolean profileInactiveExists = false;
    
    //****************************
    // A DOM reference to the current xml file being processed.
    //****************************          
    private Document xmlProfile           = null;

    //****************************   
    // A reference to an internal class used in
    // evaluating whether a field is allowed to be
    // modified base on two things, element presence
    // and whether the current element has specific
    // attributes and nodes asscoiated with the element.
    //****************************
    private static NodeACL nodeACL        = null;
    
    //****************************
    // Name of the operating system this tool runs on.
    //****************************          
    private static String OS              = null;
    
    static
    {
        pathSep = null;
        nodeACL = null;
        
        // os.name is read only by usage(), to choose between the .cmd and .sh examples.
        OS = new String(System.getProperty("os.name"));    
        
        // Elements with a dynamic type attribute are never encoded.
        nodeACL = new NodeACL();
        // A parameterelement with type="dynamic" keeps its value attribute untouched in both
        // modes.
        nodeACL.addExcludedNode("parameterelement", "type", "dynamic");
        
        pathSep = File.separator;

        // On Windows pathSep becomes two backslash characters, so every path assembled with it
        // carries a doubled separator.
        if(pathSep.equals("\\"))
            pathSep = "\\\\";  
    }
    

    /**
     * The constructor performs the whole run, including backup creation, encoding and swapping,
     * and may end the process on any error.
     */
    public ProfileSecurity(final String _omnihomePath, final int _encodingMode)
    {
        //****************************
        //Determine the various file paths.
        //****************************
        if(_omnihomePath!=null&&(!_omnihomePath.endsWith("\\")&&
           !_omnihomePath.endsWith("/")))
        {
            // Append a separator before the ism directory.
            profilesDirStr        = (_omnihomePath+"/ism/"+"profiles");
        }
        else
        {
            profilesDirStr        = (_omnihomePath+"ism/profiles");
        }
        
        // With "/" as separator and "/opt/nc" as home this gives
        // "/opt/nc/ism/profiles/default/profile.xsd". Every profile is parsed against this schema.
        profileSchemaFile = (profilesDirStr+pathSep+"default"+pathSep+"profile.xsd");

        encodingMode      = _encodingMode;
        reportEncodingMode(encodingMode);
       
        run();
    }
    

    /**
     * Sets encodingTxt, the word used in all later progress and error messages.
     */
    private void reportEncodingMode(final int _encodingMode)
    {
        switch(_encodingMode)
        {
            case ENCRYPTION:
            {
                System.out.println("INFORMATION: Profile Security is functioning " +
                                   "in ENCRYPTION Mode.");
                encodingTxt = new String("encryption");
                break;
            }
            case DECRYPTION:
            {
                System.out.println("INFORMATION: Profile Security is functioning " +
                                   "in DECRYPTION Mode.");
                encodingTxt = new String("decryption");
                break;
            }
            default:
            {
                System.out.println("INFORMATION: Profile Security is operating " +
                                   "in ENCRYPTION Mode.");
                encodingTxt = new String("encryption");
                break;
            }
        }
    }


    /**
     * True only for an existing, readable, writable regular file whose trimmed name ends in ".xml"
     * in any case. "A.XML" passes; a subdirectory does not.
     */
    private boolean fileIsAllowedManipulation(final File _file)
    {
        //****************************
        // Check whether the passed file's properterties 
        // allow it to be encrypted
        //****************************
        if(_file != null)
        {
            if(_file.exists()&&_file.isFile()&&_file.canRead()&&_file.canWrite()&&
               _file.getName().toLowerCase().trim().endsWith(".xml"))
                return true;
            else
                return false;
        }

        return false;
    }


    private boolean dirIsAllowedManipulation(final File _dir)
    {
        //****************************
        // Check whether the passed directory's properterties 
        // allow it to be read and written to.
        //****************************
        if(_dir != null)
        {
            if(_dir.exists()&&_dir.isDirectory()&&_dir.canRead()&&_dir.canWrite())
                return true;
            else
                return false;
        }

        return false;
    }


    /**
     * Returns true if the path already exists, even as a regular file. File.mkdir creates only the
     * last path level, so parents must exist first.
     */
    private boolean createDir(final String _dirName)
    {
        //****************************
        // Create a new instance of the directory to be created
        // and return the success status.
        //****************************
        if(_dirName != null)
        {
            File newDir = new File(_dirName);

            if(newDir != null)
            {
                if(!newDir.exists())
                    return newDir.mkdir();
                else
                    return newDir.exists();
            }
            else
            {
                System.out.println("ERROR: Cannot create directory instance for: " +
                                   "["+_dirName+"]");
                System.exit(1);
            }
        }

        return false;
    }


    /**
     * Fills allActiveProfiles and allInactiveProfiles. Returns false only when both directories
     * are empty.
     */
    private boolean obtainAllProfileFiles()
    {
        //****************************
        // The OMNIHOME profiles directory has a set of
        // active/inactive files. We need to collect these
        // into several containers.
        //****************************
        File activeDir          = new File((profilesDirStr+pathSep+"active"));
        File inactiveDir        = new File((profilesDirStr+pathSep+"inactive"));
        
        // Both the active and inactive directories must exist; every other combination ends the
        // process.
        if(!activeDir.exists()&&!inactiveDir.exists())
        {
            profileInactiveExists = false;
            profileActiveExists   = false;
            System.out.println("ERROR: Cannot find omnihome's profiles active" +
                               " and inactive directories.");
            System.exit(1);
        }
        else if(!activeDir.exists()&&inactiveDir.exists())
        {
            profileInactiveExists = true;
            profileActiveExists   = false;

            System.out.println("WARNING: Cannot find omnihome's active directory," +
                               " continuing encoding with the inactive directory's content.");

            System.exit(1);
        }
        else if(activeDir.exists()&&!inactiveDir.exists())
        {
            profileInactiveExists = false;
            profileActiveExists   = true;

            System.out.println("WARNING: Cannot find omnihome's inactive directory," +
                               " continuing encoding with the active directory's content.");

            System.exit(1);
        }
        else if(activeDir.exists()&&inactiveDir.exists())
        {
            profileInactiveExists = true;
            profileActiveExists   = true;
        }
        
        if(profileInactiveExists&&profileActiveExists)
        {
            allInactiveProfiles     = inactiveDir.listFiles();
            allActiveProfiles       = activeDir.listFiles();
            
            if(allInactiveProfiles==null||allActiveProfiles==null)
            {
                System.out.println("ERROR: Cannot obtain active/inactive " +
                                   "object refferences.");
                System.exit(1);
            }
        }
        else
        {
            System.out.println("ERROR: Cannot find omnihome's profiles active" +
                               " and inactive directories.");
            System.exit(1);
        };

        // One empty directory is fine; only two empty listings count as "no profiles".
        if(allActiveProfiles.length<=0&&allInactiveProfiles.length<=0)
            return false;
        
        return true;
    }
    

    /**
     * Every entry in both directories must pass the file check, including subdirectories and
     * non-XML files. One failing entry aborts the run before any profile is touched.
     */
    private void validateProfileFileAccess()
    {
        //****************************
        // The first thing we need to do is validate the actual
        // profiles to make sure we can access the files for
        // modification or any other I/O operation at all.
        // 
        // And if we can't access a particular file
        // we abort the process.
        //****************************
        for(int i=0;i<allActiveProfiles.length;i++)
        {
            if(!fileIsAllowedManipulation(allActiveProfiles[i]))
            {
                System.out.println("ATTENTION: Active Profile at location: ["+
                                   allActiveProfiles[i].getAbsolutePath()+"] is not " +
                                   "accessible possibly due to permission reasons.");
                System.exit(1);
            }
        }          
        
        for(int i=0;i<allInactiveProfiles.length;i++)
        {
            if(!fileIsAllowedManipulation(allInactiveProfiles[i]))
            {
                System.out.println("ATTENTION: In-Active Profile at location: ["+
                                   allInactiveProfiles[i].getAbsolutePath()+"] is " +
                                   "not accessible possibly due to permission reasons.");
                System.exit(1);
            }
        }          
    }
    
    /**
     * _backupPath is the full backup path of the profile, not a directory. The copy is written to
     * that path plus ".work", and the returned File points at the .work copy.
     */
    private File copyFile(final File _srcFile, final String _backupPath)
    {
        //****************************
        // This method will copy the passed in profile
        // to the given destination directory. We do this
        // primarilly to create a possible backup space for the
        // target profile.
        //
        // It's pretty file IO code, so no comments desired.
        //****************************
        FileInputStream  fis   = null;
        FileOutputStream fos   = null;
        File             retFile = null;

        if(_srcFile!=null)
        {
            try
            {
                // open the source file
                fis = new FileInputStream(_srcFile);
    
                // open the destination file
                if(_backupPath==null)
                {
                    System.out.println("ERROR: The working directory cannot be " +
                                       "empty as we need to process the profile " +
                                       "into this directory first.");
                    System.exit(1);
                }
                
                // Now append working space extension to indicate that
                // we're modifying this file and once done, we'll change
                // it back.
                retFile = new File((_backupPath+".work"));
                // This plain path is where swapProfiles later moves the production profile.
                File backupFile = new File(_backupPath);
               
                // Validate the file extension and whether it exists.
                if(retFile.exists())
                {
                    System.out.println("ERROR: The working profile ["+
                                       retFile.getName()+"] already exists.");
                    System.exit(1);
                }
                else if(backupFile.exists())
                {
                    System.out.println("ERROR: The backup profile ["+
                                       backupFile.getAbsolutePath()+"] already exists.");
                    System.exit(1);
                }
                
               //  OK, now that we know we can write to it, open it.
                fos = new FileOutputStream(retFile);
    
                // copy stuff from input file to output file
                byte buf[] = new byte[8192];
                int  len;
                
                // Copies in 8192-byte chunks and flushes after each write.
                while( (len = fis.read(buf, 0, buf.length)) != -1)
                {
                    fos.write(buf,0, len);
                    fos.flush();
                }
    
                buf = null;
    
                // finished copying, the streams are closed below
            }
            catch(FileNotFoundException e)
            {
                System.out.println("ERROR: Cannot find profile at location: ["+_srcFile.getAbsolutePath()+
                                   "]. Cause: "+e.getMessage());
                System.exit(1);
            }
            catch(IOException e)
            {
                System.out.println("ERROR: An I/O Error occurred while copying " +
                                   "profile from: ["+_srcFile.getAbsolutePath()+"] to" +
                                   " ["+_backupPath+"] Cause: "+e.getMessage());
                System.exit(1);
            }
            catch(Exception e)
            {
                System.out.println("ERROR: Unknown error occurred while copying " +
                                   "profile from: ["+_srcFile.getAbsolutePath()+"] to" +
                                   " ["+_backupPath+"]. Cause: "+e.getMessage());
                System.exit(1);
            }
            finally
            {
                // Close failures are ignored so the second stream is still closed.
                try
                {
                    if(fis!=null)
                        fis.close();
                }catch(Exception e){}
                try
                {
                    if(fos!=null)
                        fos.close();
                }catch(Exception e){}

                fis     = null;
                fos     = null;
            }
        }

        return retFile;
    }


    /**
     * Any non-empty crypt attribute marks the element sensitive, whatever its value, so
     * crypt="false" qualifies too.
     */
    private boolean isSensitiveField(final Element _element)
    {
        //****************************
        // This method will return whether the passed element
        // contains any sensitive fields.
        //****************************
        if(_element==null)
            return false;

        String checkStr = _element.getAttribute(CRYPT_ATTRIBUTE);

        if(checkStr!=null&&(!checkStr.equals("")&&checkStr.length()>0))
            return true;
        else
            return false;
    }


    /**
     * _value selects the target. false encodes the element's first text child; true encodes its
     * "value" attribute. crypt="true" means the content is currently encrypted.
     */
    private void encodeElement(final Element _element, final boolean _value) 
    {
        // Read the current state of the crypt flag and use it to
        // decide what we're going to do wearher encrypt or decrypt.
        boolean decode = (Boolean.valueOf(_element.getAttribute(CRYPT_ATTRIBUTE).trim())).booleanValue();

        //****************************
        // Based on the passed encoding flag, we need to either
        // encrypt or decrypt the contents of the current element.
        // The predefined constants are used below to determine
        // which path we take.
        //****************************
        if(encodingMode == ENCRYPTION)
        {
            // Elements already flagged crypt="true" are skipped, so running encryption twice does
            // not encrypt the same data again.
            if(!decode)
            {
                try
                {
                    CharacterData elementContent = null;
                    String elementData           = null;
    
                    if(!_value)
                    {
                        // Only the first child's data is read and replaced. A first child that is
                        // not character data makes this cast throw, which is caught below and ends
                        // the run.
                        elementContent = (CharacterData)(_element.getFirstChild());

                        if(elementContent!=null)
							elementData = elementContent.getData();
                        else
	                        elementData = new String("");
                    }
                    else
						elementData = _element.getAttribute("value");

                    if(elementData==null)
						elementData = new String("");
                        
                    // Input and output are both trimmed, so surrounding whitespace in the field is
                    // not kept.
                    String dataStr = ProfileEncryption.encrypt(elementData.trim()).trim();

                    if(dataStr==null)
						dataStr = new String("");

                    _element.setAttribute(CRYPT_ATTRIBUTE, "true");
                    
                    if(!_value)
                    {
                        if(elementContent!=null)
	                        elementContent.setData(dataStr);
                        else
	                        dataStr = new String("");
                    }
                    else
                    {
                        // Do not create an attribute if it doesn't exist
                        // already.
                        if(_element.getAttributeNode("value")!=null)
                            _element.setAttribute("value", dataStr);
                        
                        dataStr = null;
                    }
                }
                catch(Exception e)
                {
                    System.out.println("ERROR: Cannot perform encryption for" +
                                       " field: ["+_element.getNodeName()+"]. Cause: "+e.getMessage());
                    System.out.println("STACK TRACE:");
                    e.printStackTrace();
                    System.out.println("THREAD STACK:");
                    Thread.dumpStack();
                    System.exit(1);
                }
    
            }
		}
		else if(encodingMode == DECRYPTION)
		{
			// Only elements flagged crypt="true" are decrypted. Boolean.valueOf accepts "true" in
			// any case after the trim above.
			if(decode)
			{
				try
				{
                    CharacterData elementContent = null;
					String elementData = null;
	
                    if(!_value)
                    {
                        elementContent = (CharacterData)(_element.getFirstChild());

                        if(elementContent!=null)
							elementData = elementContent.getData();
                        else
	                        elementData = new String("");
                    }
                    else
						elementData = _element.getAttribute("value");

                    if(elementData==null)
						elementData = new String("");
                        
					String dataStr = ProfileEncryption.decrypt(elementData.trim()).trim();

					if(dataStr==null)
						dataStr = new String("");
					
					// The flag is flipped back to "false", which still counts as sensitive, so a
					// later encryption run picks the field up again.
					_element.setAttribute(CRYPT_ATTRIBUTE, "false");
					
                    if(!_value)
                    {
                        if(elementContent!=null)
	                        elementContent.setData(dataStr);
                        else
	                        dataStr = new String("");
                    }
                    else
                    {
                        // Do not create an attribute if it doesn't exist
                        // already.
                        if(_element.getAttributeNode("value")!=null)
                            _element.setAttribute("value", dataStr);
                        
                        dataStr = null;
                    }
				}
                catch(Exception e)
				{
					System.out.println("ERROR: Cannot perform encryption for" +
					                   " field: ["+_element.getNodeName()+"]. Cause: "+e.getMessage());
					System.out.println("STACK TRACE:");
					e.printStackTrace();
					System.exit(1);
				}
			}
		}
    }


    
    /**
     * Recurses down to leaf elements, meaning ones with no child elements. Only leaves are checked
     * and encoded, so a crypt attribute on an element that has child elements has no effect.
     */
    private void encodeAllSubElements(final Element _element) throws Exception
	{
		//****************************
        // Using recursion we'll find all the tags under the
        // passed element and check whether they're sensitive.
        //****************************
        //****************************
        // The first task is too check whether
        // the element in question has any further sub elements.
        //****************************
        Element allSub[] = UtilityXML.GetAllSubElements(_element);
		int outerLength = allSub.length;
        
        if(outerLength==0)
        {
            //****************************
            // If the passed element is a sensitive element in 
            // the profile's XML, then we can safely carry out
            // encryption on this field and we are done, there's no
            // set of fields under this one.
            //****************************
            if(isSensitiveField(_element))
            {
                //****************************
                // First let's tackle all elements
                // which do not contain a value
                // attribute
                //****************************
                // Either look for the actual value of the node
                // or if one exists in the value property, we look for the
                // element's attribute and set its value to the
                // encrypted text.
                if(false==_element.hasAttribute("value"))
                    encodeElement(_element, false);
                else
                {
                    if(nodeACL.isAllowedModification(_element))
					    encodeElement(_element, true);
                }
            }
            allSub = null;
        }
        else
        {
			for(int i=0;i<outerLength;i++)
            {
                // Verify the local element in question.
                if(allSub[i]!=null)
                    encodeAllSubElements(allSub[i]);
            }
                
			allSub = null;
        }
	}

    

    /**
     * Parses the working copy into xmlProfile and encodes in memory. The root element itself is
     * never checked, only its descendants.
     */
    private void encodeXMLFields(final File _xmlFile) throws Exception
    {
        //****************************
        // Parse the xml into a DOM Object reference
        //****************************
        xmlProfile = UtilityXML.parseXMLDocument(_xmlFile, profileSchemaFile);

        // A null document carries the parser's last message from UtilityErrorlog into the
        // exception.
        if(xmlProfile==null)
            throw new Exception(UtilityErrorlog.getCurrentMessage()+".");

        Element tmpElem  = xmlProfile.getDocumentElement();

        if(tmpElem==null)
        {
            xmlProfile = null;
            throw new Exception("Cannot find the root element for profile: ["+_xmlFile.getName()+"].");
        }

        Element allSubElements[] =  UtilityXML.GetAllSubElements(tmpElem);

        //****************************
        // Now cycle through all the sub elements and 
        // perform encryption where necessary.
        //****************************
        for(int i=0;i<allSubElements.length;i++)
            encodeAllSubElements(allSubElements[i]);
            
        tmpElem         = null;
        allSubElements  = null;
    }


    /**
     * Serialises xmlProfile over the working file, replacing the raw bytes copyFile put there.
     */
    private void writeWorkingProfile(final File _fileName)
    {
        Transformer transformer = UtilityXML.getTransformer();
        DOMSource source        = new DOMSource(xmlProfile);
        StreamResult result     = new StreamResult(_fileName);

        try
        {
            transformer.transform(source, result);
        }
        catch(TransformerException e)
        {
            System.out.println("ERROR: Cannot write xml changes to working profile at: [" +_fileName.getAbsolutePath()+"]");
            System.exit(1);
        }
        finally
        {
            transformer = null;
            source      = null;
            result      = null;
        }
    }


    private void swapProfiles(final File _workingProfileInst,
    						  final File _productionProfileInst)
    {
        //****************************
        // This method will swap the passed in working profile
        // with the production one, keeping the production
        // profile as a backup.
        //****************************
        if(_workingProfileInst==null||_productionProfileInst==null)
        {
            String msg = null;

            if(_workingProfileInst==null&&_productionProfileInst!=null)
                msg = new String("the working profile instance is empty.");
            else if(_workingProfileInst!=null&&_productionProfileInst==null)
                msg = new String("the production profile instance is empty.");
            else if(_workingProfileInst==null&&_productionProfileInst==null)
                msg =  new String("both the working and production profile instances are empty.");

            System.out.println("ERROR: Cannot continue encoding profiles because "+msg);
            System.exit(1);
        }

        // Make sure that the working profile exists.
        if(!_workingProfileInst.exists())
        {
            System.out.println("ERROR: Cannot find working file at: ["+_workingProfileInst.getAbsolutePath()+"].");
            System.exit(1);
        }

        if(!_productionProfileInst.exists())
        {
            System.out.println("ERROR: Cannot find production profile at: ["+_productionProfileInst.getAbsolutePath()+"].");
            System.exit(1);
        }

        //****************************
        // The method called below will return ["filename".work]
        // However, for the backup of the file, the old "filename"
        // is required.
        //****************************
        String absPath = _workingProfileInst.getAbsolutePath();

        if(absPath==null)
        {
            System.out.println("ERROR: Cannot get absolute path name for " +
                               "working profile: ["+_workingProfileInst.getName()+"].");
            System.exit(1);
        }

        // Returns the working profile name with the '.work' removed from it.
        File backupFile = new File(absPath.substring(0, absPath.length()-5));

        if(backupFile==null)
        {
            System.out.println("ERROR: Cannot obtain instance to backup the" +
                               " production profile: ["+_productionProfileInst.getName()+"].");
            System.exit(1);
        }

        //****************************
        // Move the production profile to the backup location,
        // then move the working profile into its place.
        //****************************
        if(!_productionProfileInst.renameTo(backupFile))
        {
            System.out.println("ERROR: Cannot move production profile from: ["+_productionProfileInst.getAbsolutePath()+"] " +
            				   "to ["+backupFile.getAbsolutePath()+"].");

            System.out.println("NOTE: This usually occurs if the file is already " +
            				   "exists in the destination location.");
 				
 			System.exit(1);
        }

        if(!_workingProfileInst.renameTo(_productionProfileInst))
        {
            System.out.println("ERROR: Cannot move working profile from: ["+_workingProfileInst.getAbsolutePath()+"] " +
            				   "to ["+_productionProfileInst+"].");

            System.out.println("NOTE: This usually occurs if the file is already " +
            				   "exists in the destination location.");
 				
 			System.exit(1);
        }

        absPath         = null;
        backupFile      = null;
    }


    /**
     * Order matters: copy, encode in memory, write the .work file, then swap. The production file
     * is only replaced after the new content is fully written.
     */
    private void encodeProfile(final File _profileInst, final boolean _activeState)
    {
        //****************************
        // First take the profile file passed in and
        // copy it to the profile backup directroy
        //****************************
        File workingCopy = null;
        String profileType = new String((_activeState)?("active"):("inactive"));

        try
        {
            // For an active "a.xml" the working copy is
            // profiles/backup/security/active/a.xml.work. This part of the path is built with "/"
            // rather than pathSep.
            if((workingCopy=copyFile(_profileInst, (profileDirBackupFile.getAbsolutePath()+"/"+profileType+"/" +
                                                    _profileInst.getName()))) != null)
            {
                System.out.println("INFORMATION: Processing " +profileType+ " profile: ["+_profileInst.getName()+"].");
				
                encodeXMLFields(workingCopy);

                writeWorkingProfile(workingCopy);

                swapProfiles(workingCopy, _profileInst);

                System.out.println("INFORMATION: Successfully finised the "+encodingTxt+" process for "+profileType+" profile ["+_profileInst.getName()+"].\n");
            }
        }
        catch(Exception e)
        {
            System.out.println("ERROR: Cannot complete "+encodingTxt+" process " +
            				   "for "+profileType+" profile: ["+_profileInst.getAbsolutePath()+"]"+
            			       " Cause: "+e.getMessage());
            System.out.println("STACK TRACE:");
            e.printStackTrace();
            System.exit(1);
        }
    }


    /**
     * Active profiles are processed before inactive ones. Null entries are skipped.
     */
    private void encodeAllProfiles()
    {
        for(int i=0;i<allActiveProfiles.length;i++)
        {
            if(allActiveProfiles[i]!=null)
                encodeProfile(allActiveProfiles[i], true);
        }

        for(int i=0;i<allInactiveProfiles.length;i++)
        {
            if(allInactiveProfiles[i]!=null)
                encodeProfile(allInactiveProfiles[i], false);
        }
    }


    private void processProfiles()
    {
        // All files are validated before the first one is encoded.
        validateProfileFileAccess();
        encodeAllProfiles();
    }


    /**
     * Creates backup, backup/security, backup/security/active and backup/security/inactive in that
     * parent-first order, because createDir makes only one level.
     */
    private void createBackupDirStructure()
    {
        //****************************
        // For every profile that is encoded into the backup
        // location, we need to first create the encryption profiles
        // backup directory under the profiles directory.
        //****************************
        String backupStr =  profilesDirStr+pathSep+"backup";
        String securityDir = profilesDirStr+pathSep+"backup"+pathSep+"security";
        String active = profilesDirStr+pathSep+"backup"+pathSep+"security"+pathSep+"active";
        String inactive = profilesDirStr+pathSep+"backup"+pathSep+"security"+pathSep+"inactive";

        if(!createDir(backupStr))
        {
            System.out.println("ERROR: Cannot create directory at: ["+backupStr+"]");
            System.exit(1);
        }

        if(!createDir(securityDir))
        {
            System.out.println("ERROR: Cannot create directory at: ["+securityDir+"]");
            System.exit(1);
        }
        else
        {
            // profileDirBackupFile is the base that encodeProfile appends active/inactive and the
            // file name to.
            profileDirBackupFile = new File(securityDir);
        }
        
        if(!createDir(active))
        {
            System.out.println("ERROR: Cannot create directory at: ["+active+"]");
            System.exit(1);
        }
        else
        {
            profileDirBackupActiveFile = new File(active);
        }
        
        if(!createDir(inactive))
        {
            System.out.println("ERROR: Cannot create directory at: ["+inactive+"]");
            System.exit(1);
        }
        else
        {
            profileDirBackupInactiveFile = new File(inactive);
        }
        
        backupStr   = null;
        securityDir = null;
        inactive    = null;
        active      = null;
    }

    /**
     * The backup tree is created before the profiles are listed, so it exists even when the run
     * finds no profiles.
     */
    private void run()
    {
        //****************************
        // Validate the omnihome passed in on the command line.
        //****************************
        if(profilesDirStr==null||
           (profilesDirStr!=null&&profilesDirStr.equals("")))
        {
            System.out.println("ERROR: The OMNIHOME path cannot be empty. Aborting profiles encoding process.");
            System.exit(1);
        }

        profileDirFile = new File(profilesDirStr);

        if(dirIsAllowedManipulation(profileDirFile))
        {
            createBackupDirStructure();
            
            if(obtainAllProfileFiles())
            {
                processProfiles();
                System.out.println("INFORMATION: The "+encodingTxt+" process is now finished.");
            }
            else
            {
                System.out.println("INFORMATION: There are not any profiles available under directory: ["+profileDirFile.getAbsolutePath()+"]");
                System.exit(1);
            }
        }
        else
        {
            System.out.println("ERROR: Cannot continue the profiles "+encodingTxt+". Check that the profiles directory" +
            				   " exists and is readable and writable by this tool.");
            System.exit(1);
        }
    }


    public static void usage()
    {
    	// Any os.name starting with "win", in any case, selects the Windows script. A missing
    	// os.name prints both variants.
    	if(OS!=null&&OS.toLowerCase().startsWith("win"))
        {
			System.out.println("\nUSAGE: profilesecurity.cmd -nchome <nchome path> [-encrypt || -decrypt]");      
			System.out.println("\n\nEncryption Example:\n\tprofilesecurity.cmd -nchome \"C:\\Program Files\\Micromuse\\netcool\\\" -encrypt");
			System.out.println("\n\nDecryption Example:\n\tprofilesecurity.cmd -nchome \"C:\\Program Files\\Micromuse\\netcool\\\" -decrypt");
		}
        else if(OS!=null)
        {
			System.out.println("\nUSAGE: profilesecurity.sh -nchome <nchome path> [-encrypt || -decrypt]");       
			System.out.println("\n\nEncryption Example:\n\tprofilesecurity.sh -nchome \"$NCHOME\" -encrypt");
			System.out.println("\n\nDecryption Example:\n\tprofilesecurity.sh -nchome \"$NCHOME\" -decrypt");
		}
        else
        {
			System.out.println("WINDOWS PLATFORMS");
			System.out.println("-----------------");
			System.out.println("\nUSAGE: profilesecurity.cmd -nchome <nchome path> [-encrypt || -decrypt]");      
			System.out.println("\n\nEncryption Example:\n\tprofilesecurity.cmd -nchome \"C:\\Program Files\\Micromuse\\netcool\\\" -encrypt");
			System.out.println("\n\nDecryption Example:\n\tprofilesecurity.cmd -nchome \"C:\\Program Files\\Micromuse\\netcool\\\" -decrypt");

			System.out.println("\nUNIX PLATFORMS");
			System.out.println("--------------");
			System.out.println("\nUSAGE: profilesecurity.sh -nchome <nchome path> [-encrypt || -decrypt]");       
			System.out.println("\n\nEncryption Example:\n\tprofilesecurity.sh -nchome \"$NCHOME\" -encrypt");
			System.out.println("\n\nDecryption Example:\n\tprofilesecurity.sh -nchome \"$NCHOME\" -decrypt");
		}
    }

    public static void main(String[] _args)
    {
        //****************************
        // Expects exactly three arguments:
        // -nchome <nchome path> and the encoding mode flag.
        //****************************
       
        if(_args.length!=3)
        {
        	usage();
			System.exit(1);        	
        }

        if(_args[0].startsWith("-nchome")&&(_args[1]!=null&&
           (_args[1]!=null&&!_args[1].equals("")))&&(_args[2]!=null&&
           (_args[2].toLowerCase().startsWith("-encrypt")||_args[2].toLowerCase().startsWith("-decrypt"))))
           {
             int encodingMode = -1;

             // Mode flags match by case-insensitive prefix, so "-Encrypt" and "-encryption" both
             // select encryption. The -nchome prefix match is case-sensitive.
             if(_args[2].toLowerCase().startsWith("-encrypt"))
				encodingMode = ProfileSecurity.ENCRYPTION;
			 else if(_args[2].toLowerCase().startsWith("-decrypt"))
			 	encodingMode = ProfileSecurity.DECRYPTION;
			 else
			 {
                System.out.println("ERROR: Invalid encryption mode detected.\n");
			 	usage();
			 	System.exit(1);
			 }
	
		 
		  		// All work happens inside the constructor; the instance itself is not used
		  		// afterwards.
		  		new ProfileSecurity(_args[1], encodingMode);
           }
           else
           {
            	usage();
				System.exit(1);
           }
    }
    
    /**
     * Exclusion list for value-attribute fields. An element is excluded when its name matches an
     * entry and any one of its attributes matches that entry's name and value.
     */
    private static final class NodeACL
    {
        private ArrayList nodes         = new ArrayList();
        private boolean   isInitialized = false;
        
        //****************************
        // The constructor doesn't have to do any
        // work
        //****************************
        public NodeACL()
        {
        }
        
        public void addExcludedNode(final String _elementName, 
                                    final String _attributeName,
                                    final String _attributeValue)
        {
            nodes.add(new Triplet(_elementName, _attributeName, _attributeValue));
            isInitialized = true;
        }
        
        /**
         * Returns false for a null element or an empty list, so with no entries no value attribute
         * would ever be encoded.
         */
        public boolean isAllowedModification(final Element _element)
        {
            if(!isInitialized)
                return false;
            
            if(_element==null)
                return false;
            
            boolean isOK      = true;
            String tmpNodeName = _element.getNodeName();
            NamedNodeMap nnm  = _element.getAttributes();
            
            for(int i=0;i<nodes.size();i++)
            {
                Triplet nodeTrip = (Triplet)nodes.get(i);
                
                // Element and attribute names and values are compared trimmed and
                // case-insensitively. <ParameterElement Type="DYNAMIC"> matches the entry added
                // above.
                if(nodeTrip.elementName.trim().equalsIgnoreCase(tmpNodeName))
                {
                    for(int j=0;j<nnm.getLength();j++)
                    {
                        Node node = nnm.item(j);
                        
                        if(node!=null)
                        {
                            if(node.getNodeName().trim().equalsIgnoreCase(nodeTrip.attributeName)&&
                               node.getNodeValue().trim().equalsIgnoreCase(nodeTrip.attributeValue))
                            {
                                // Once any entry matches, the result stays false; later entries
                                // cannot make the element allowed again.
                                isOK = false;
                                break;
                            }
                        }
                    }
                }
            }
            
            tmpNodeName = null;
            nnm         = null;
            
            return isOK;
        }
        
        /**
         * Holds one exclusion entry: element name, attribute name and attribute value.
         */
        private class Triplet
        {
            public String elementName      = null;
            public String attributeName    = null;
            public String attributeValue   = null;
            
            Triplet(final String _name, 
                    final String _attrName,
                    final String _attrValue)
            {
                elementName    = _name;
                attributeName  = _attrName;
                attributeValue = _attrValue;
            }
        }
    }
}
