/*
 * Prints the queries held in the top-queries store file with their weights, after choosing how
 * many to show. The count comes from the searcher configuration, falls back to the cache-priming
 * count, can be overridden by the first argument, and becomes 1000000, printed as all queries,
 * when it is still zero or negative.
 */
package com.vmware.loginsight.analytics.cache;

import com.vmware.loginsight.analytics.collections.TopElementsStore;
import com.vmware.loginsight.analytics.collections.TopElementsString;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.SearcherConfig;

import java.io.File;
import java.util.Map;

/**
 * <p>
 * An administrative console that prints the top list of queries that have been
 * counted. To alter the number of queries printed, pass in the number of
 * queries from command line or change the searcher configuration.
 * </p>
 *
 */
public class TopQueriesConsole {

    public static void main(String[] args) throws Exception {
        SearcherConfig searcherConfig = ConfigReader.getConfigSection(SearcherConfig.class);
        int numTopQueries = searcherConfig.getNumTopQueriesToCollect();
        int numPrimingQueries = searcherConfig.getNumQueriesToPrimeCache();
        // A configured top count of 0 with a priming count of 50 shows 50 queries.
        if (numTopQueries <= 0 && numPrimingQueries > 0) {
            numTopQueries = numPrimingQueries;
        }

        if (args.length > 0) {
            try {
                numTopQueries = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                System.err.println("Invalid number of top queries: " + args[0]);
            }
        }

        int infinite  = 1000000;
        if (numTopQueries <= 0) {
            numTopQueries = infinite;
        }
        
        TopElementsStore<TopElementsString> topPiqlQueries = new TopElementsStore<TopElementsString>("top-piql-queries", new TopElementsString("builder"), numTopQueries);
        File piqlStore = FileManager.getUnsafeFileInProjectsRoot(IInstallationNames.TOP_PIQL_QUERIES_STORE);
        topPiqlQueries.loadFromDisk(piqlStore);
        
        Map<TopElementsString, Integer> topQueries = topPiqlQueries.getTopElementsWithWeights();
        System.out.println("Total number of top queries tracked: " + topPiqlQueries.getTotalElements());
        
        // Any count equal to 1000000, including one passed explicitly, is reported as all queries.
        if (numTopQueries != infinite)
        	System.out.print("Top " + numTopQueries + " queries:");
        else
        	System.out.print("All queries:");
        
        System.out.println();

        // Each line reads weight, colon, query, in the iteration order of the returned map.
        for (TopElementsString s : topQueries.keySet()) {
            int weight = topQueries.get(s);
            System.out.println(weight + ": " + s);
        }
    }

}
