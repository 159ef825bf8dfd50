/*
 * Test reporter that captures output instead of sending it. output formats each report and splits
 * it into key and value items through reportToKeyValue. It asserts that a cluster token is present
 * and stores the items as comma-joined strings, which getResult returns. collect returns null and
 * the cluster token is fixed.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.collections.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.junit.Assert;

public class MockBasePHReporter extends JsonReporter
{
   /**
    * Null until output receives a non-empty list; each such call replaces the earlier results.
    */
   private ArrayList<String> result;
   public final static String CLUSTER_TOKEN = "f93ac0fb-72b1-4568-837b-0e159c5c8e03";

   ArrayList<String> getResult()
   {
      return result;
   }

   @Override
   protected void output(List<ObjectNode> reports)
   {
      if (reports == null || reports.size() == 0)
         return;

      result = new ArrayList<>();
      for (ObjectNode report : reports)
      {
         String formattedReport = format(report);
         Pair<String, ArrayList<Object>> resource = reportToKeyValue(formattedReport);
         // The token comes from getClusterToken, fixed here, so this checks that the constant is
         // non-empty.
         Assert.assertFalse("Missed Cluster ID", resource.first.isEmpty());
         result.add(objToString(resource.second.toArray()));
      }
   }

   @Override
   Pair<String, ArrayList<Object>> reportToKeyValue(String formattedReport)
   {
      ArrayList<Object> resource = new ArrayList<>();
      // Expects comma-separated "key=value" entries, so "a=1,b=2" yields [a, 1, b, 2]. An entry
      // without '=' throws ArrayIndexOutOfBoundsException at keyValue[1].
      String[] keyValues = formattedReport.split("\\,");
      for (int i = 0; i < keyValues.length; i++)
      {
         String[] keyValue = keyValues[i].split("\\=");
         resource.add(keyValue[0]);
         resource.add(keyValue[1]);
      }
      return new Pair(getClusterToken(), resource);
   }

   private String objToString(Object... objects)
   {
      StringJoiner joiner = new StringJoiner(", ");
      for (Object object : objects)
         joiner.add((String) object);
      return joiner.toString();
   }

   @Override
   protected List<ObjectNode> collect() throws Exception
   {
      return null;
   }

   @Override
   public String getClusterToken()
   {
      return CLUSTER_TOKEN;
   }
}
