/*
 * Decides whether a word looks like a random token, using a linear model read from a PMML file.
 * The constructor loads the first regression table's coefficients as a dense weight vector. If
 * loading fails it only logs, the weights stay null, and isRandom answers false for every word.
 * Otherwise isRandom builds 2-gram bag-of-seqlets features over letters and digits, L1-normalizes
 * them, and calls the word random when the weighted sum is zero or less.
 */
package com.vmware.loginsight.spock.leo.smartfilter;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.util.SpockException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import javax.xml.transform.sax.SAXSource;

import org.apache.logging.log4j.Logger;
import org.dmg.pmml.Model;
import org.dmg.pmml.NumericPredictor;
import org.dmg.pmml.PMML;
import org.dmg.pmml.RegressionModel;
import org.dmg.pmml.RegressionTable;
import org.jpmml.model.ImportFilter;
import org.jpmml.model.JAXBUtil;
import org.xml.sax.InputSource;

public class RandomTokenDetector {

    private static final int N_GRAM = 2;
    private static final int P_NORM = 1;
    private final String modelPath;

    private final BosBuilder bosBuilder = new BosBuilder(N_GRAM, SupportedSymbols.SUPPORTED_SYMBOLS);
    /**
     * Null until loading succeeds. Its length must equal the feature length, 3969 here, or every
     * prediction fails the dot product's length check and returns false.
     */
    private SimpleVector weights;

    private static Logger logger = CustomLogger.getLogger(RandomTokenDetector.class);

    /**
     * Creates a new random token detector based on the trained model at the given path
     */
    public RandomTokenDetector(String filePath) {
        this.modelPath = filePath;

        String fallbackMessage = ". Fall back to use heuristic random token detector.";
        try {
            initialize();
        } catch (FileNotFoundException e) {
            logger.warn("Cannot load the trained model from disk: " + e.getMessage() + fallbackMessage, e);
        } catch (Exception e) {
            logger.warn("Cannot parse the trained model: " + e.getMessage() + fallbackMessage, e);
        }
    }

    /**
     * Given specific word, determine if the word is a random token in an automatic way
     */
    public boolean isRandom(String word) {
       if (weights == null || !StringUtils.notEmpty(word)) {
            return false;
        }
        try {
            BosFeatures features = bosBuilder.generateFeatures(word);
            // With the L1 norm each seqlet weighs 1/count: "ab" gives ids 1, 65 and 126, so the
            // score is (w1 + w65 + w126) / 3. A word with no letters or digits yields no seqlets
            // and a score of 0, so it counts as random.
            return features.getFeatureVector(P_NORM).dotProduct(weights) <= 0;
        } catch (SpockException e) {
            logger.warn("Cannot predict randomness on word: " + word, e);
            return false;
        }
    }

    private void initialize() throws Exception {
        weights = loadModel(modelPath);
    }

    private SimpleVector loadModel(String filePath) throws Exception {
        PMML model;
        try (InputStream input = new FileInputStream(filePath)) {
            // Filtering the SAX events
            InputSource source = new InputSource(input);
            SAXSource transformedSource = ImportFilter.apply(source);

            // Unmarshalling JPMML PMML object
            model = JAXBUtil.unmarshalPMML(transformedSource);
        }
        List<Model> models = model.getModels();
        // Only the first model is used
        RegressionModel logisticRegression = (RegressionModel)models.get(0);
        List<RegressionTable> tables = logisticRegression.getRegressionTables();
        List<NumericPredictor> numericPredictors = tables.get(0).getNumericPredictors();
        // Predictor i supplies the weight for feature index i. Only coefficients are read, so the
        // score has no constant term.
        double[] weights = new double[numericPredictors.size()];
        for (int i = 0; i < weights.length; i++) {
            weights[i] = numericPredictors.get(i).getCoefficient();
        }
        return new DenseVector(weights);
    }
}
