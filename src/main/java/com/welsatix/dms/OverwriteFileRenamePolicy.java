/*
 * Gives multipart uploads a rename policy that keeps the requested name, replacing any existing
 * file at that path with a new empty one.
 */
package com.welsatix.dms;

import com.oreilly.servlet.multipart.FileRenamePolicy;

import java.io.File;
import java.io.IOException;

public class OverwriteFileRenamePolicy implements FileRenamePolicy {
  public OverwriteFileRenamePolicy(){
  }
  
  @Override
  public File rename(File f){ 

    f.delete();
    try {
        f.createNewFile();
        return f;
    } catch (IOException ioe){
    }
    
    return null;      
  }
}
