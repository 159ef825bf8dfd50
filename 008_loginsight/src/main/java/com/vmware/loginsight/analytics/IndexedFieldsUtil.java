package com.vmware.loginsight.analytics;

import com.vmware.loginsight.indices.IndexBucket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of the indexed fields per bucket, and translates between the fields stored in the index
 * and the fields exposed to users.
 */
public class IndexedFieldsUtil
{
    //  A map of IndexBucket -> List<IndexedField>
    private final Map<IndexBucket, List<IndexedField>> knownFields = new HashMap<>();
    
    /**
     * sync knownFields to be fields for this spec of buckets.  Any buckets that we have but aren't in the list we get
     * will be removed.  Any we get but don't have will be added, but have no fields attached.
     * 
     * Then you can use getKnownFieldsAndMissingBuckets to fill them in in a second step.
     */
    protected void updateValidBucketsSet(List<IndexBucket> buckets)
    {
        synchronized (knownFields)
        {
            //  remove buckets that are no longer in the set:
            Iterator<Map.Entry<IndexBucket, List<IndexedField>>> it = knownFields.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<IndexBucket,List<IndexedField>> e = it.next();
                // indexOf compares by equals and scans the whole list for every entry.
                if (buckets.indexOf(e.getKey()) < 0) it.remove();
            }
            
            //  add buckets to known fields if they aren't there already:
            for (IndexBucket b:buckets)
            {
                // Buckets still present keep their loaded field lists.
                if (!knownFields.containsKey(b))
                {
                    // A null value marks a known bucket whose fields are not loaded yet.
                    // getKnownFieldsAndMissingBuckets reports these.
                    knownFields.put(b,null);
                }
            }
        }
    }

    /**
     * Adds the buckets for which we have no field data to the given list, and returns the fields of all buckets
     * that we do have.
     */
    protected Set<IndexedField> getKnownFieldsAndMissingBuckets(List<IndexBucket> missing)
    {
        // Fields from all buckets are merged, and duplicates collapse by equals/hashCode.
        Set<IndexedField> existing = new HashSet<>();

        synchronized (knownFields)
        {
            for (Map.Entry<IndexBucket, List<IndexedField>> e:knownFields.entrySet())
            {
                if (e.getValue() != null)
                {
                    existing.addAll(e.getValue());
                }
                else
                {
                    // Appends to the caller's list, so pass an empty one to get only missing
                    // buckets.
                    missing.add(e.getKey());
                }
            }
        }

        return existing;
    }
    
    /**
     * add or update bucket in knownFields map.
     */
    protected void update(IndexBucket b,List<IndexedField> fields)
    {
        synchronized (knownFields)
        {
           // This can add a bucket outside the valid set. The next updateValidBucketsSet removes
           // it again.
           knownFields.put(b, fields);
        }
    }
    
    /**
     * Take an indexed field label, and massage it into an IndexedField, or null if this field
     * does not make sense as an exposed field.
     * 
     * NOTE:  A name like "timestamp" is not exposed.
     */
    protected IndexedField userVisibleField(String indexFieldName)
    {
        IndexedField f=null;
        // Only the t_ and n_ prefixes are exposed, and they differ only in the flag passed.
        // "n_size" gives "size" with true, and an unprefixed name gives null.
        if (indexFieldName.startsWith("t_"))
        {
            String name = indexFieldName.substring("t_".length());
            f = new IndexedField(name,false);
            
        }
        else if (indexFieldName.startsWith("n_"))
        {
            String name = indexFieldName.substring("n_".length());
            f = new IndexedField(name,true);
        }

        // Checked after stripping, so both "t_timestamp" and "n_timestamp" stay hidden.
        if (f != null && !"timestamp".equals(f.getName()))
        {
            return f;
        }
        
        return null;
    }
}
