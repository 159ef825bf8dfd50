/*
 * Builds a feature vector from log fields instead of message tokens. LeoSpecialFields decides
 * whether the message carries matching fields and supplies their values. Each value's Adler-32
 * checksum becomes one feature in a BowFeatureVector. A null result tells the caller that no such
 * fields matched.
 */
package com.vmware.loginsight.spock.leo;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.spock.util.FeatureVector;

import java.util.Map;
import java.util.zip.Adler32;

/**
 * A {@link FeatureExtractor} that uses a {@link LogField} as a feature and derives a clusterable key
 */
public class FieldsExtractor implements FeatureExtractor<Long>
{
   public FieldsExtractor(int numFeatures)
   {
      this.numFeatures = numFeatures;
      leoSpecialFields = new LeoSpecialFields();
   }

   @Override
   public FeatureVector<Long> extractFeatures(LogMessage message)
   {
      Map<String, LogField> fields = message.getFields();
      Pair<Boolean, String[]> fieldsMatched = leoSpecialFields.detectFields(fields);
      // The pair's first element says whether fields matched; the second holds their values.
      if(fieldsMatched.getFirst()){
         return generateFeatures(fieldsMatched.getSecond());
      }
      return null;
   }

   private BowFeatureVector generateFeatures(String[] fields){
      // Caps the vector at numFeatures. For example, 5 values with numFeatures 3 hash only the
      // first three. getBytes uses the platform default charset.
      int elements = Math.min(fields.length, numFeatures);
      Long[] features = new Long[elements];
      Adler32 adler = new Adler32();
      for(int i=0; i<elements; i++){
         adler.reset();
         adler.update(fields[i].getBytes());
         features[i] = adler.getValue();
      }
      return new BowFeatureVector(features);
   }

   private final int numFeatures;
   private LeoSpecialFields leoSpecialFields;
}
