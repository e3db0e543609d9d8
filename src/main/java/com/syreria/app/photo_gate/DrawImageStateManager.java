/*
 * A process-wide singleton keeping display flags (selected, received, enabled, invalid) for image
 * positions 0..imageNum-1, which init creates. Views update entries through get, and the selection
 * helpers read them back.
 */
package com.syreria.app.photo_gate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class DrawImageStateManager {
  private static DrawImageStateManager m_Instance;
  /*imagelist position-DrawImageState*/
  private HashMap<Integer, DrawImageState> m_DrawImageStateMap = new HashMap<Integer, DrawImageState>();
  private int m_ImageNum;

  public static DrawImageStateManager getInstance() {
    if (m_Instance == null) {
      m_Instance = new DrawImageStateManager();
    }
    return m_Instance;
  }

  /**
   * Replaces every entry with fresh all-false state, so calling it again discards earlier
   * selection and receive flags.
   */
  public void init(int imageNum) {
    m_ImageNum = imageNum;
    m_DrawImageStateMap.clear();
    for(int index=0; index<m_ImageNum; index++) {
      m_DrawImageStateMap.put(index, new DrawImageState());
    }
  }

  public DrawImageState get(int position) {
    // Returns null for any position init did not create, such as a negative one or one at or past
    // imageNum.
    return m_DrawImageStateMap.containsKey(position) ? m_DrawImageStateMap.get(position) : null;
  }

  public int getSelectedCount() {
    int selectedCount = 0;
    for(DrawImageState drawImageState : m_DrawImageStateMap.values()) {
      if(drawImageState.isSelected) {
        selectedCount++;
      }
    }
    return selectedCount;
  }

  public Integer[] getSelectedIndexes() {
    ArrayList<Integer> indexList = new ArrayList<Integer>();
    for(int imageIndex : m_DrawImageStateMap.keySet()) {
      if(m_DrawImageStateMap.get(imageIndex).isSelected){
        // Reports 1-based numbers: with positions 4 and 0 selected the result is [1, 5]. The array
        // is sorted after collection because HashMap iteration order is not defined.
        indexList.add(++imageIndex);
      }
    }
    Integer[] indexArray = indexList.toArray(new Integer[0]);
    Arrays.sort(indexArray);
    return indexArray;
  }

  public void setEnabledAllImages(boolean isEnabled) {
    for(int imageIndex : m_DrawImageStateMap.keySet()) {
      m_DrawImageStateMap.get(imageIndex).isEnabled = isEnabled;
    }
  }

  class DrawImageState {
    public boolean isSelected = false;
    public boolean isReceived = false;
    public boolean isEnabled = false;
    public boolean isInvalid = false;

    public DrawImageState() {
      isSelected = false;
      isReceived = false;
      isEnabled = false;
      isInvalid = false;
    }
  }
}
