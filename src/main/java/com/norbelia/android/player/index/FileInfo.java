/*
 * Snapshots a File's name, parent path, length and modification time into public fields, plus
 * Pinyin-converted copies of name and parent; a null file leaves the strings null and the numbers
 * zero.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.media.PinyinConverter;

import java.io.File;

public final class FileInfo {
  public String name;  
  public String parentPath;
  public String cleanName;
  public String cleanParent;
  public long size;
  public long modified;
  
  public FileInfo(File file){
    name = null;
    parentPath = null;
    
    cleanName = null;
    cleanParent = null;
    
    size = 0;
    modified = 0;
    
    if(file != null){
      name = file.getName();
      parentPath = file.getParent();
      
      cleanName = PinyinConverter.toPinyin(file.getName());
      cleanParent = PinyinConverter.toPinyin(file.getParent());

      size = file.length();
      modified = file.lastModified();
    }
  }
}
