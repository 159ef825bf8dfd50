/*
 * Sets up the inherited stream posting logic for SRE logs under the fixed tenant identifier
 * vmc_sre. Unlike the customer variant, it adds no field filtering and leaves the inherited
 * process unchanged. initializeProcessor reads the optional reIngestEnabled flag from the JSON
 * config and takes an S3 bucket name from the configured ARN. It then initializes the stream
 * client and the HTTP client registered under the access key.
 */
package com.vmware.log.forwarder.processors;

import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.httpclient.HttpClientUtils;
import com.vmware.log.forwarder.lemansclient.LemansClientUtils;
import com.vmware.log.forwarder.utils.LogForwarderUtils;
import com.vmware.xenon.common.UriUtils;

import java.util.concurrent.TimeUnit;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class PostToVMCSREProcessor extends PostToLogIqProcessor implements Processor {
    @Override
    public void initializeProcessor(JSONAware jsonObject) throws Throwable {
        assert LogForwarderConfigProperties.logForwarderArgs.logIqUrl != null;
        assert (LogForwarderConfigProperties.logForwarderArgs.logIqAccessKey != null) ||
                (LogForwarderConfigProperties.logForwarderArgs.cspTokenUri != null &&
                 LogForwarderConfigProperties.logForwarderArgs.cspTokenContext != null);
        url = LogForwarderConfigProperties.logForwarderArgs.logIqUrl;
        accessKey = LogForwarderUtils.getLemansClientAccessKey();
        tenantIdentifier = "vmc_sre";

        JSONObject obj = (JSONObject) jsonObject;
        if (obj.get("reIngestEnabled") != null) {
            // The value is cast directly, so a non-boolean value in the config throws
            // ClassCastException.
            reIngestEnabled = (Boolean) obj.get("reIngestEnabled");
        }

        String bucketArn = LogForwarderConfigProperties.logForwarderArgs.AWSS3LogForwardARN;
        if (bucketArn != null && !bucketArn.trim().isEmpty()) {
            // In an S3 ARN such as arn:aws:s3:::bucket, splitting on ':' yields arn, aws, s3, an
            // empty part, another empty part and bucket. Index 5 is therefore the bucket name. An
            // ARN with fewer than six parts throws ArrayIndexOutOfBoundsException.
            String[] bucketArnComponents = bucketArn.split(":");
            s3BucketForAuditLogForwarding = bucketArnComponents[5];
        }

        try {
            LemansClientUtils.getInstance().initializeVertxLemansClient(url, accessKey);
        } catch (RuntimeException e) {
            // The exception is rethrown unchanged, so a client setup failure aborts
            // initialization.
            throw e;
        }

        streamUri = UriUtils.extendUri(UriUtils.buildUri(url), "le-mans/v1/streams/ingestion-pipeline-stream");
        // The HTTP client must be registered under accessKey before the next line looks it up by
        // that key.
        HttpClientUtils.createAsyncHttpClient(accessKey, (int) TimeUnit.SECONDS.toMillis(this.httpTimeOutSecs), Boolean.TRUE);
        httpAsyncClient = HttpClientUtils.getHttpClient(accessKey);
    }

    @Override
    public String toString() {
        // The access key is masked in this output.
        return "PostToVMCSREProcessor{" +
                "url='" + url + '\'' +
                ", accessKey='" + "****" + '\'' +
                ", tenantIdentifier='" + tenantIdentifier + '\'' +
                '}';
    }
}
