/*
 * Orders RepoRowItem rows case-insensitively by one text line picked by sortMode: 0 is header, 1
 * is secondLine and 2 is thirdLine. Any other mode returns 0 for every pair, which leaves a stable
 * sort's order unchanged.
 */
package pl.sellero.sfa.data;

import java.util.Comparator;

import pl.sellero.sfa.adapters.row.RepoRowItem;

public class RepoElementComparator implements Comparator<RepoRowItem> {

    private int sortMode;
    
    public RepoElementComparator(int sortMode){
        this.sortMode = sortMode; 
    }
    
    @Override
    public int compare(RepoRowItem o1, RepoRowItem o2) {
        int result = 0;
        
        switch(sortMode){
        case 0:
            result = o1.header.compareToIgnoreCase(o2.header);
            break;
        case 1:
            result = o1.secondLine.compareToIgnoreCase(o2.secondLine);
            break;
        case 2:
            result = o1.thirdLine.compareToIgnoreCase(o2.thirdLine);
            break;
        }
        
        return result;
    }
}
