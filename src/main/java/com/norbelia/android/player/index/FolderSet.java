/*
 * Counts index items per folder, keyed by folder path, taking the paths either from
 * IndexData.directories or from the parent part of each VideoInfo.fileUrl. Both load methods then
 * rebuild three derived views in a fixed order: a sorted list of existing directories, a map of
 * leaf folders with no listed folder beneath them, and a selection map of scannable folders.
 * refreshSelected replaces the selection from a parallel boolean array, and isShown decides
 * visibility from it. A null field stands for an empty view, and the accessors treat it that way.
 */
package com.norbelia.android.player.index;

import com.norbelia.android.player.media.DeviceCompat;
import com.norbelia.android.player.media.FileScanner;
import com.norbelia.android.player.media.TLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class FolderSet
{
    /**
     * Maps a folder path to the number of items found in it; null means no folders, which count
     * and isEmpty report as 0.
     */
    private Map folderCounts;
    /**
     * Existing directories from folderCounts in display order; getSortedList rebuilds it when it
     * is null.
     */
    private ArrayList sortedFolders;
    /**
     * Maps an absolute path to its File for each sorted folder with no other sorted folder beneath
     * it; null when there are none.
     */
    private Map leafFolders;
    /**
     * Absolute paths of selected folders, each mapped to the marker "T"; null means no selection
     * filter, which isShown reads as all shown.
     */
    private Map selectedFolders;

    public FolderSet() {
        TLog.verbose("FolderSet", "FolderSet()...");
        folderCounts = null;
        sortedFolders = null;
        leafFolders = null;
        selectedFolders = null;
    }
    
    /**
     * With a null or empty index every field stays null, as with the no-argument constructor.
     */
    public FolderSet(IndexData indexdata) {
        if(null == indexdata || indexdata.count() <= 0) return;   
        loadFromIndex(indexdata);   
    }
    
    public FolderSet(ArrayList videos) {
        if(null == videos || videos.size() <= 0) return;           
        loadFromList(videos);
    }
    
    /**
     * Returns the map's live key view, not a copy; sameFolders only reads it.
     */
    private Set getFolderPaths() {
        if(null == folderCounts) return null;        
        return folderCounts.keySet();
    }
    
    public final int count() {
        if(null == folderCounts) return 0;        
        return folderCounts.size();
    }
    
    public final void loadFromIndex(IndexData indexdata) {
        TLog.verbose("FolderSet", "init()...");
        
        TLog.verbose("FolderSet", "createFoldersMap()...");        
        // Without items or a directories array the map is cleared, and the builders below then
        // clear the three derived views too.
        if(null == indexdata || 0 == indexdata.count()  
                || null == indexdata.directories || 0 == indexdata.directories.length)
        {
            TLog.verbose("FolderSet", "createFoldersMap()/null");
            folderCounts = null;
        }
        else
        {                
            Map folderMap = new HashMap();
            int total = indexdata.count();
            TLog.verbose("FolderSet", "total index item: " + total);

            int folderCount = 0;
            // Repeated paths are counted: ["/a", "/a", "/b"] gives {/a=2, /b=1} with folderCount
            // 2. Null and empty entries are skipped.
            for(String folderPath : indexdata.directories)
            {
                if(null == folderPath || 0 == folderPath.length()) continue;

                if(folderMap.containsKey(folderPath))
                    folderMap.put(folderPath, ((Integer) folderMap.get(folderPath)).intValue() + 1);
                else
                {
                    folderMap.put(folderPath, 1);
                    ++folderCount;
                }
            }
            
            // When every entry was skipped, folderCounts is cleared.
            if(total > 0 && 0 == folderCount) {
                TLog.warn("FolderSet", "no valid path found");                
                folderCounts = null;
            } else  {
                folderCounts = folderMap;
                TLog.verbose("FolderSet", "createFoldersMap()/" + folderMap);
            }
        }
        
        // Order matters: buildSortedList runs first because the leaf and selected builders both
        // read the sorted list.
        buildSortedList();
        buildLeafMap();
        buildSelectedMap();
    } 
    
    /**
     * Adds or overwrites one folder's count, and does nothing before any folder has been loaded or
     * when the count is negative. The sorted, leaf and selected views are not rebuilt here, so a
     * new folder shows up in them only after the builders run again.
     */
    public final void putFolder(String folderPath, int count) {
        if(null == folderCounts || null == folderPath || count < 0) return;
        folderCounts.put(folderPath, count);
    }

    public final void loadFromList(ArrayList videos) {
        TLog.verbose("FolderSet", "init()...");
        
        TLog.verbose("FolderSet", "createFoldersMap()...");
        if(null == videos || 0 == videos.size())
        {
            TLog.verbose("FolderSet", "createFoldersMap()/null");
            folderCounts = null;
        }
        else
        {
            Map folderMap = new HashMap();
            int total = videos.size();
            TLog.verbose("FolderSet", "total index item: " + total);
            int folderCount = 0;            
            for(VideoInfo video : (ArrayList<VideoInfo>) videos) {
                if(null == video || null == video.fileUrl || 0 == video.fileUrl.length()) continue;
                
                // The folder is the part of fileUrl before the last slash, so "/sdcard/v/a.mp4"
                // gives "/sdcard/v". A url with no slash, or with only a leading one such as
                // "/a.mp4" (endpos 0), yields no folder and is skipped.
                String folderPath = "";
                int endpos = video.fileUrl.lastIndexOf('/');
                if(endpos > 0)
                    folderPath = video.fileUrl.substring(0, endpos);
                
                if(null == folderPath || 0 == folderPath.length()) continue;

                if(folderMap.containsKey(folderPath))
                    folderMap.put(folderPath, ((Integer) folderMap.get(folderPath)).intValue() + 1);
                else
                {
                    folderMap.put(folderPath, 1);
                    ++folderCount;
                }
            }
            
            if(total > 0 && 0 == folderCount) {
                TLog.warn("FolderSet", "no valid path found");                
            } else  {
                folderCounts = folderMap;
                TLog.verbose("FolderSet", "createFoldersMap()/" + folderMap);
            }
        }
        
        buildSortedList();
        buildLeafMap();
        buildSelectedMap();
    }    
    
    /**
     * state[i] says whether folderFiles[i] is selected. Only the first min(size, length) pairs are
     * used, so 3 files with flags {true, false} select only the first file. Null input or zero
     * pairs drops the selection, which isShown then treats as all shown.
     */
    public final void refreshSelected(ArrayList folderFiles, boolean[] state) 
    {
        TLog.verbose("FolderSet", "refreshSelectedMap()...");
        if(null == folderFiles || null == state) {
            selectedFolders = null;            
            TLog.verbose("FolderSet", "refreshSelectedMap()/clear all");
            return;
        }
        
        TLog.verbose("FolderSet", "refreshSelectedMap()/total: " + folderFiles);
        
        int foldersTotal = Math.min(folderFiles.size(), state.length);
        if(0 == foldersTotal)
        {        
            selectedFolders = null;            
            TLog.verbose("FolderSet", "refreshSelectedMap()/clear all");
            return;
        } 
        
        Map selectedSet = new HashMap();
        File folderFile;
        for(int index=0;  index<foldersTotal; ++index)
        {    
            if(false == state[index]) {
                continue;
            }  
            
            folderFile = (File) folderFiles.get(index); 
            // Keys are absolute paths, matching the keys buildSelectedMap writes. The "T" value
            // is only a marker.
            selectedSet.put(folderFile.getAbsolutePath(), "T");            
        }
        
        selectedFolders = selectedSet;
        TLog.verbose("FolderSet", "refreshSelectedMap()/selected: " + selectedSet);        
    }
    
    /**
     * Compares only the sets of folder paths, not the counts, so {/a=2, /b=1} matches {/b=5,
     * /a=1}. An empty set matches a null or empty other.
     */
    public final boolean sameFolders(FolderSet other) {
        if(this.isEmpty())
        {
            if(null == other || other.isEmpty()) return true;
            return false;
        }
        
        Set thisSet = getFolderPaths();
        Set otherSet = null == other ? null : other.getFolderPaths();
        
        if(null == thisSet || thisSet.isEmpty())
        {
            if(null == otherSet || otherSet.isEmpty()) return true;
            return false;
        }
        
        if(null == otherSet || otherSet.isEmpty()) return false;

        // Equal sizes, together with every path of this set being found in other, mean the two key
        // sets are equal.
        if(thisSet.size() != otherSet.size()) return false;
        
        for(Object item : thisSet)
            if(false == other.containsFolder((String) item)) return false;
        
        return true;
    }
    
    public final boolean containsFolder(String folder) {
        if(null == folderCounts || null == folder) return false;
        return folderCounts.containsKey(folder);
    }

    public final boolean isEmpty() {
        return 0 == count();
    }

    /**
     * Keys are absolute paths from buildLeafMap, so the caller must pass a path in that form.
     */
    public final boolean isLeaf(String path) 
    {
        if(null == leafFolders) return false;
        return leafFolders.containsKey(path);
    }
    
    /**
     * Returns 0 both when nothing is selected and when no selection map exists, although isShown
     * treats the second case as all shown.
     */
    public final int selectedCount() {
        if(null == selectedFolders) return 0;            
        return selectedFolders.size();        
    }
     
    /**
     * Returns 0 for an unknown path and also for a folder whose count putFolder set to zero.
     */
    public final int countOf(String path) {       
        if(null == folderCounts || null == path) return 0;        
        if(false == folderCounts.containsKey(path)) return 0;
        
        return ((Integer) folderCounts.get(path)).intValue();        
    }

    /**
     * Returns null for an empty set. Otherwise the list is built lazily on first use and then
     * cached until a builder runs again.
     */
    public final ArrayList getSortedList() {
        TLog.verbose("FolderSet", "getSortedList()");
        if(isEmpty()) return null;
        
        if(null == sortedFolders) buildSortedList();
        
        return sortedFolders;
    }

    /**
     * Hides a folder only when folderCounts knows it and a selection exists that leaves it out;
     * paths not in folderCounts are always shown.
     */
    public final boolean isShown(String folderPath) {
        if(null == selectedFolders) return true;        //Note: null==select <==> selected all if non-empty
        if(null == folderCounts) return true;           //Note: there are no folders in indexes   
        
        if(folderCounts.containsKey(folderPath)) 
            return selectedFolders.containsKey(folderPath);

        return true;                                //Note: not present
    }    
    
   /**
    * Drops keys that are not existing directories and sets aside the camera and multimedia folders
    * that DeviceCompat recognises. The rest are sorted with FolderComparator, and the set-aside
    * folders are then pinned at the front.
    */
   public final ArrayList buildSortedList() {
        TLog.verbose("FolderSet", "buildSortedList()...");
        if(isEmpty()) {
            TLog.verbose("FolderSet", "buildSortedList()/null");        
            sortedFolders = null;
            return null;
        }        
        
        ArrayList sortedList = new ArrayList(count());
        
        Set sets = folderCounts.entrySet();
        if(null == sets) {
            return sortedList;
        }
        
        Map.Entry entry;
        String key;
        File dir;
        File cameraDir = null;        
        File multimediaDir = null;
        for(Object object : sets)
        {
            entry = (Map.Entry) object;

            if(null == entry) continue;
            key = (String) entry.getKey();
            if(null == key) continue; 
            dir = new File(key);
            
            if(false == dir.isDirectory()) {
                TLog.warn("FolderSet", dir + "/ not directory");                
                continue;
            }            
            
            if(DeviceCompat.isCameraDir(dir.getAbsolutePath()))
            {
                cameraDir = dir;
                continue;
            }
            
            if(DeviceCompat.isMultimediaDir(dir.getAbsolutePath()))
            {
                multimediaDir = dir;
                continue;
            }
            
            sortedList.add(dir);
        }
        
        if(sortedList.size() > 0)
            Collections.sort(sortedList, new FolderComparator(this));
            
        // The camera folder is inserted at 0 first and the multimedia folder after it, so the
        // final order is multimedia, camera, then the sorted rest, for example [media, camera, /a,
        // /B, /c].
        if(null != cameraDir)
        {
            sortedList.add(0, cameraDir);
        }
        
        if(null != multimediaDir)
        {
            sortedList.add(0, multimediaDir);
        }
                
        sortedFolders = sortedList;
        TLog.verbose("FolderSet", "buildSortedList()/" + sortedList);        
        return sortedList;        
    }    
    
    /**
     * Compares every pair of sorted folders, so the cost is quadratic in the folder count. A
     * folder is a leaf when no other folder's path is longer than its own and starts with it.
     */
    public final Map buildLeafMap() 
    {
        TLog.verbose("FolderSet", "buildLeafMap()...");
        if(isEmpty())
        {
            TLog.verbose("FolderSet", "buildLeafMap()/null");        
            leafFolders = null;
            return null;
        }     
       
        // getSortedList builds the list if it is still null, so this method also works when it is
        // called on its own.
        ArrayList sortedList = getSortedList();
        if(null == sortedList || 0 == sortedList.size()) 
        {
            TLog.verbose("FolderSet", "buildLeafMap()/null");        
            leafFolders = null; 
            return null; 
        }        

        Map leafMap = new HashMap();
        for(File pathFile : (ArrayList<File>) sortedList)
        {   
            if(null == pathFile) continue;

            String parentPath = pathFile.getAbsolutePath();
            if(null == parentPath || 0 == parentPath.length()) continue;

            boolean isLeaf = true;
            for(File childFile : (ArrayList<File>) sortedList)
            {   
                if(null == childFile || childFile == pathFile) continue;
    
                String childPath = childFile.getAbsolutePath();
                if(null == childPath || 0 == childPath.length()) continue;
    
                if(childPath.length() <= parentPath.length()) continue;
    
                // This is a plain string prefix test: with /a/b and /a/b/c listed, /a/b is not a
                // leaf, and /a/bc, which also starts with /a/b, has the same effect.
                if(childPath.startsWith(parentPath))
                {
                    isLeaf = false;
                    break;
                }
            }

            if(isLeaf) 
                leafMap.put(parentPath, pathFile);           
        }

        if(leafMap.size() <= 0) {
            TLog.verbose("FolderSet", "buildLeafMap()/null");        
            leafFolders = null;            
            return null;
        }
        
        TLog.verbose("FolderSet", "buildLeafMap()/" + leafMap);        
        leafFolders = leafMap;        
        return leafMap;
    }

    /**
     * Marks as selected every folder in the sorted list that exists and that FileScanner accepts,
     * so a fresh load shows all of those folders.
     */
    public final Map buildSelectedMap() {
        TLog.verbose("FolderSet", "buildSelectedMap()...");        
        if(isEmpty()) {
            TLog.verbose("FolderSet", "buildSelectedMap()/null");        
            selectedFolders = null;
            return null;
        }    
        
        ArrayList sortedList = getSortedList();
        // Returns null here without changing selectedFolders.
        if(null == sortedList || 0 == sortedList.size()) return null;
        
        Map selectedSet = new HashMap();        
        
        for(File dir : (ArrayList<File>) sortedList) {
            if(null == dir || false == dir.isDirectory() || false == FileScanner.isScannable(dir))
                continue;

            selectedSet.put(dir.getAbsolutePath(), "T");
        }

        selectedFolders = selectedSet;
        TLog.verbose("FolderSet", "buildSelectedMap()/" + selectedSet);
        return selectedSet;
    }

    @Override
    public final String toString() 
    {
        return "FolderSet [mMapFolders=" + folderCounts + ", mListSorted=" + sortedFolders + ", mMapSelected="
                + selectedFolders + "]";
    }    
}
