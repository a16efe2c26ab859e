// Stand-in for Text Fairy's document classes (not served by any registry): only the listener type
// of its document grid, told which documents are checked.
package com.renard.ocr;

import java.util.Set;

public class DocumentAdapter {
    public interface OnCheckedChangeListener {
        void onCheckedChanged(Set<Integer> checkedIds);
    }
}
