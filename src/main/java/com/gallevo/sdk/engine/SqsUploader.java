/*
 * Sends lists of data points to an SQS queue as Base64 text messages. One factory method reads the
 * ids and the SDK key from shared preferences and delegates to a second, which resolves the region
 * and queue URL; each returns null instead of an uploader when a step fails. uploadDataPoints cuts
 * the list into batches, and uploadDataPointsBatch serializes each batch, wraps it in a DataStruct
 * envelope, writes that with the Thrift binary protocol and sends it. Batches go out in order and
 * stop at the first failure.
 */
package com.gallevo.sdk.engine;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.InvalidMessageContentsException;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;
import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.utilities.DataTypeRegistry;
import com.gallevo.sdk.utilities.ManifestMetadata;
import com.gallevo.sdk.utilities.SdkLogger;

import java.io.IOException;
import java.util.List;

import kotlinx.coroutines.Job;

import okio.ByteString;

public class SqsUploader {
    /**
     * Built once in the constructor with 10000 ms connection and socket timeouts and bound to the
     * key's region.
     */
    private AmazonSQSClient sqsClient;
    private String queueUrl;
    private DataPointSerializer serializer;
    /**
     * Copied into every envelope: installId as applicationId, deviceId as the envelope's driverId,
     * and driverId as userId.
     */
    private String installId, deviceId, driverId;
    /**
     * Running total of Base64 characters sent, not raw payload bytes; it grows only after
     * sendMessage returns without throwing.
     */
    private long bytesUploaded = 0;


    private SqsUploader(String installId, String deviceId, String driverId, AWSCredentials credentials, String queueUrl, Region region) {
        this.installId = installId;
        this.deviceId = deviceId;
        this.driverId = driverId;
        sqsClient = new AmazonSQSClient(credentials, new ClientConfiguration()
                .withConnectionTimeout(10000).withSocketTimeout(10000));
        sqsClient.setRegion(region);


        this.queueUrl = queueUrl;
        serializer = new DataPointSerializer();

    }

    /**
     * Returns null when uploads are disabled in the manifest or the stored SDK key cannot be
     * parsed; otherwise the key supplies the AWS access and secret keys.
     */
    public static SqsUploader createInstance(Context context) {
        if (ManifestMetadata.isUploadDisabled(context)) {
            SdkLogger.debug("SQSUploader", "createInstance", "Upload disabled in manifest");
            return null;
        }
        GallevoSharedPreferences sharedPreferences = GallevoSharedPreferences.getInstance(context);
        SdkKey sdkKey = SdkHelpers.parseSdkKey(sharedPreferences.getSdkConfig().sdkKey);
        if (sdkKey == null) {
            SdkLogger.debug("SQSUploader", "createInstance", "SDK key is null, cannot create uploader");
            return null;
        }
        BasicAWSCredentials credentials = new BasicAWSCredentials(sdkKey.awsAccessKey, sdkKey.awsSecretKey);
        return SqsUploader.createInstance(sharedPreferences.getConfigKey(), sharedPreferences.getDriverId(), sharedPreferences.getGallevoConfiguration().getDriverId(),
                sdkKey, credentials);
    }

    public static SqsUploader createInstance(String installId, String deviceId, String driverId, SdkKey sdkKey,
                                             AWSCredentials credentials) {
        // Region.getRegion yields null for a name the AWS SDK does not know, and that is handled
        // like a missing queue URL.
        Region region = Region.getRegion(sdkKey.awsRegion);
        if (region == null || sdkKey.sqsUrl == null) {
            SdkLogger.debug("SQSUploader", "createInstance", "Failed to create uploader with AWS Region: %s, and SQS Url: %s", sdkKey.awsRegion,
                    sdkKey.sqsUrl);
            return null;
        }
        // Any exception from building the client becomes a null result, so callers must check for
        // null.
        try {
            SdkLogger.debug("SQSUploader", "createInstance", "Uploading to region: %s and queue: %s", region.getName(), sdkKey.sqsUrl);
            return new SqsUploader(installId, deviceId, driverId, credentials, sdkKey.sqsUrl, region);
        } catch (Exception e) {
            SdkLogger.error("SQSUploader", "createInstance", "Exception in creating SQS uploader", e.getMessage());
            SdkLogger.debug("SQSUploader", "createInstance", Log.getStackTraceString(e));
            return null;
        }
    }

    long getBytesUploaded(){
        return bytesUploaded;
    }

    /**
     * Returns the timestamp of the last point in the last batch that was sent. It returns -1 on an
     * empty list, with no queue URL, or when the first batch fails or the job is cancelled before
     * any batch.
     */
    public <T extends DataPoint> long uploadDataPoints(List<T> dataPoints, Job job) {
        if (dataPoints.size() == 0) {
            return -1;
        }

        if (queueUrl == null) {
            return -1;
        }

        // Batch size keeps each message within 192 KiB, allowing for encoding overhead.
        int numDataPointsPerMessage = 1024*192 / (dataPoints.get(0).uploadSizeBytes() * 5 / 4);
        // The batch size comes from the first point alone: with uploadSizeBytes() of 40, 40 * 5 /
        // 4 = 50 and 196608 / 50 = 3932 points per message.
        long uploadedTill = -1;
        boolean success = true;
        int uploadedDataPoints = 0;
        // Kept so the log reports only the characters sent during this call.
        long startBytesUploaded = bytesUploaded;
        // Batch i spans indices i*n up to (i+1)*n, clipped to the list size; 10000 points with n =
        // 3932 give batches of 3932, 3932 and 2136.
        for (int i = 0; i * numDataPointsPerMessage < dataPoints.size(); ++i) {
            // Cancellation is checked only between batches, so a batch that is already sending
            // finishes first.
            if (job.isCancelled()) {
                return uploadedTill;
            }
            List<T> dataPointSubList = dataPoints.subList(i * numDataPointsPerMessage,
                    Math.min((i + 1) * numDataPointsPerMessage, dataPoints.size()));
            success = uploadDataPointsBatch(dataPointSubList);
            if (!success) {
                break;
            } else {
                uploadedTill = dataPointSubList.get(dataPointSubList.size() - 1).timestamp;
                uploadedDataPoints += dataPointSubList.size();
            }
        }
        if (uploadedDataPoints != 0) {
            SdkLogger.debug("SQSUploader", "uploadDataPoints", "Uploaded %s. %d/%d points, %d bytes, till %d.",
                    dataPoints.get(0).getClass().getName(), uploadedDataPoints, dataPoints.size(), bytesUploaded - startBytesUploaded,
                    uploadedTill);
        }
        return uploadedTill;
    }

    /**
     * Returns false on a buffer write error, an unregistered class or an AWS failure; other
     * runtime exceptions reach the caller. The first point's class sets the type and frequency for
     * the whole batch.
     */
    private <T extends DataPoint> boolean uploadDataPointsBatch(List<T> dataPoints) {
        try {
            byte[] serializedDataPoints = serializer.encodeDataPoints(dataPoints);
            Class c = dataPoints.get(0).getClass();
            DataType dataType = DataTypeRegistry.toDataType(c);
            if (dataType == null) {
                new IllegalArgumentException(String.format("Unknown DataPoint class %s", dataPoints.get(0).getClass().getName()));
                return false;
            }
            DataStruct.DataBuilder dataBuilder = new DataStruct.DataBuilder()
                    .versionId((short) 3)
                    .dataType(dataType)
                    .driverId(deviceId)
                    .payload(ByteString.of(serializedDataPoints))
                    .clientType(ClientType.android)
                    .dataVersionId((short) 3)
                    .applicationId(installId)
                    .userId(driverId);
            // Only these three classes get a sensed frequency; for any other type the field stays
            // unset.
            if (c == HighFreqGps.class) {
                dataBuilder.payloadSensedFrequency(2.0);
            } else if (c == GPS.class) {
                dataBuilder.payloadSensedFrequency(1.0);
            } else if (c == Motion.class) {
                dataBuilder.payloadSensedFrequency(5.0);
            }

            // The envelope is written into an in-memory buffer, which try-with-resources closes,
            // and then Base64-encoded without line breaks so that it can go in a text message
            // body.
            try (BufferTransport bufferTransport = new BufferTransport()) {
                BinaryProtocol binaryProtocol = new BinaryProtocol(bufferTransport);
                dataBuilder.build().write(binaryProtocol);
                String s = Base64.encodeToString(bufferTransport.b.readByteArray(), Base64.NO_WRAP);
                SendMessageRequest request = new SendMessageRequest(queueUrl, s);
                sqsClient.sendMessage(request);
                bytesUploaded += s.length();
            } catch (final IOException e) {
                SdkLogger.debug("SQSUploader", "uploadDataPointsBatch", "Couldn't write Data to protocol: " + e.getMessage());
                return false;
            }
        } catch (InvalidMessageContentsException e) {
            SdkLogger.debug("SQSUploader", "uploadDataPointsBatch", "Invalid JSON encoding", e);
            return false;
        } catch (AmazonServiceException e) {
            SdkLogger.debug("SQSUploader", "uploadDataPointsBatch", "Amazon service could not receive data " + dataPoints.get(0)
                .getClass()
                .getName() + ". Num datapoints: " + dataPoints.size(), e);
            return false;
        } catch (AmazonClientException e) {
            SdkLogger.debug("SQSUploader", "uploadDataPointsBatch", "Amazon client could not send data", e);
            return false;
        }
        return true;
    }

    /**
     * Gives the raw encoded size of the whole list, without batching, the envelope or the Base64
     * that a send adds.
     */
    public int serializedSize(List<? extends DataPoint> dataPoints) {
        return serializer.encodeDataPoints(dataPoints).length;
    }
}
