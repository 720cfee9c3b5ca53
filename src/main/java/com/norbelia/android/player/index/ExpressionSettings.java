/*
 * Holds list sort and filter choices: a sort mode and reverse flag kept in the private
 * "Expression" preferences, and a filter string and filter index that live only in memory.
 * getComparator turns the mode into one of five comparators, optionally reversed, and
 * getFilterEntries turns the filter into Matcher2 objects. The setters only change fields, so
 * callers must fetch a new comparator or matchers afterwards and call saveSettings to persist mode
 * and reverse flag.
 */
package com.norbelia.android.player.index;

import android.content.Context;
import android.content.SharedPreferences;

import com.norbelia.android.player.app.PlayerLauncher;
import com.norbelia.android.player.app.R;
import com.norbelia.android.player.media.TLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ExpressionSettings {
  /**
   * Index into the filter-range string array; 0 adds no range matcher.
   */
  private int filterIndex;
  private int sortMode;
  private boolean sortReverse;
  private String filter;
  
  public ExpressionSettings() {
    // Mode 4 reversed is the default both with no context and with no saved preference.
    sortMode = 4;
    sortReverse = true;
    filter = "";
    
    if (PlayerLauncher.appContext != null) {
      SharedPreferences prefs = PlayerLauncher.appContext.getSharedPreferences("Expression", Context.MODE_PRIVATE);
      sortMode = prefs.getInt("sort_mode", 4);
      sortReverse = prefs.getBoolean("sort_reverse", true);
    }
  }

  public final Comparator getComparator() {
    Comparator comparator = null;

    // create a comparator according to the sortMode.
    switch (sortMode) {
    case 0:
      comparator = new NameComparator();
      break;
    case 1:
      comparator = new NormalizedNameComparator();
      break;
    case 2:
      comparator = new ValueComparator();
      break;
    case 3:
      comparator = new IndexComparator();
      break;
    case 4:
      comparator = new ArtistThenNameComparator();
      break;
    default:
      comparator = null;
      break;
    }

    if (comparator != null && sortReverse) {
      // reverseOrder wraps the chosen comparator, so a reversed mode 2 sorts by descending value.
      comparator = Collections.reverseOrder(comparator);
    }

    return comparator;
  }
  
  public final void setSortMode(int mode) {
    // only set the mode, but not comparator.
    sortMode = mode;
  }

  public final void setFilter(String string) {
    // only set it but not refresh the entries.
    filter = string;
  }

  public final void setSortReverse(boolean rev) {
    // only set it but not refresh the comparator.
    sortReverse = rev;
  }
  
  public final int getSortMode(){
    return sortMode;
  }
  
  public final String getFilter(){
    return filter;
  }
  
  public final Matcher2[] getFilterEntries() {
    // get filter matchers from entries and keywords in filter.
    String[] keywords = filter.split(" ");
    // The extra slot is for the optional range matcher.
    List matchers = new ArrayList(keywords.length + 1);

    try {
      // from entries.
      if (filterIndex > 0 && PlayerLauncher.appContext != null) {
        // An index past the end of the array throws here, which the catch turns into a null
        // result.
        String regex = PlayerLauncher.appContext.getResources().getStringArray(R.array.tp_dialog_filter_range_entriesvalue)[filterIndex];
        matchers.add(new Matcher2(regex));
      }
  
      // from keywords.
      for (int i = 0; i < keywords.length; i++) {
        matchers.add(new Matcher2(keywords[i]));
      }
      
      return (Matcher2[]) matchers.toArray(new Matcher2[matchers.size()]);
    } catch (Exception e) {
      TLog.error("<Expression>", "Exception: " + e.toString());
      return null;
    }
  }

  /**
   * Only sortMode and sortReverse are saved; the filter and filterIndex reset with each new
   * instance.
   */
  public final void saveSettings() {
    if (PlayerLauncher.appContext != null) {
      SharedPreferences.Editor editor = PlayerLauncher.appContext.getSharedPreferences("Expression", Context.MODE_PRIVATE).edit();

      editor.putInt("sort_mode", sortMode);
      editor.putBoolean("sort_reverse", sortReverse);

      // save the editor.
      editor.commit();
    }

  }
}
