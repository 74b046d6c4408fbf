package com.mirafen;

/**
 * store of pictures (Blips) referenced by a drawing
 */
public class BlipStoreIndex extends app.model.DependencyList {

    /**
     * add a picture to the BLIP Store
     */
    public final int addBse(app.model.CellBase n) {
        ((MsofbtBSE) n).owner = this;
        // The owner is set before the record is added, so the record is linked to this store.
        return super.add(n);
    }
    
    /**
     * add a link to a picture in the BLIP Store, or drop a duplicate record
     */
    public final int findOrAddBse(app.model.CellBase n) {
        int i = insertOrFind((app.model.StatefulNode) n);
        app.model.CellBase m = items[i];
        // When the store already holds a matching record, the new record is released and the
        // stored one is retained, so only one copy stays in the store.
        if (m == n) {
            ((MsofbtBSE) n).owner = this;
        } else {
            ((MsofbtBSE) n).release();
            ((MsofbtBSE) m).retain();
        }
        return i;
    }
    
    /**
     * remove a link from the BLIP Store
     */
    public final void removeBse(MsofbtBSE bse) {
        // Matching is by identity. The slot is set to null rather than removed, so other records
        // keep their indexes.
        int i = count;
        while (i-- > 0) {
            if (bse == items[i]) {
                bse.owner = null;
                items[i] = null;
                return;
            }
        }
    }
}
