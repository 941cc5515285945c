/*
 * Runs one HTTP GET or POST on an AsyncTask worker thread and reports its progress and outcome to
 * OriginNativeActivity.requestEvent, tagged with requestId. doInBackground writes the body in
 * 100-byte chunks, reads the reply one byte at a time and passes progress through sendProgress,
 * publishProgress and onProgressUpdate on the UI thread. The I/O errors it catches are reported as
 * NETWORKING_ERROR from the worker thread and end in a null result, which onPostExecute ignores.
 * On success onPostExecute sends the whole reply with NETWORKING_SUCCESS.
 */
package com.obritra;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

class Networking extends AsyncTask<String, Integer, byte[]>
{
    public int                  requestId;
    public byte[]               postBody;
    public int                  postNumBytes;
    public boolean              hasFiles;
    /**
     * A flat array of alternating names and values, such as name0, value0, name1, value1.
     */
    public String[]             headers;
    /**
     * Counts names and values together, so it must be even and no larger than headers.length; an
     * odd count makes the loop read headers[count], one past the last pair.
     */
    public int                  numHeadersKeysPlusValues;
    public boolean              doPost;

    /**
     * These type codes go as the second argument of requestEvent; the two progress codes come from
     * onProgressUpdate.
     */
    public static final int     NETWORKING_ERROR = 0;
    public static final int     NETWORKING_SUCCESS = 1;
    public static final int     NETWORKING_SEND_PROGRESS = 2;
    public static final int     NETWORKING_LOAD_PROGRESS = 3;

    public Networking(int requestId, byte[] postBody, int postSize, boolean hasFiles, String[] headers, int numHeadersKeysPlusValues, boolean doPost)
    {
        this.requestId = requestId;
        this.postBody = postBody;
        this.postNumBytes = postSize;
        this.hasFiles = hasFiles;
        this.headers = headers;
        this.numHeadersKeysPlusValues = numHeadersKeysPlusValues;
        this.doPost = doPost;
    }

    protected byte[] doInBackground(String... urls)
    {
        // Chunk size for writing the body, and the step at which send progress is reported.
        final int       BYTES_TO_SEND = 100;
        URL             url = null;
        HttpURLConnection connection = null;

        try
        {
            // Only urls[0] is used, and execute() must be given at least one URL.
            url = new URL(urls[0]);

            connection = (HttpURLConnection) url.openConnection();

            connection.setDoOutput(doPost);                 // for post
            connection.setDoInput(true);                    // for get
            connection.setInstanceFollowRedirects(false);

            if (doPost)
                connection.setRequestMethod("POST");
            else
                connection.setRequestMethod("GET");

            if (!hasFiles)
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            else
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=0xFMhTmLbOuNdArY");

            // Sent for GET requests too, where it gives postNumBytes even though no body is
            // written.
            connection.setRequestProperty("Content-Length", Integer.toString(postNumBytes));

            // attach all headers to the connection
            int i = 0;
            // Steps two entries at a time, setting each header name to the value after it.
            while (i < numHeadersKeysPlusValues)
            {
                connection.setRequestProperty(headers[i], headers[i+1]);
                i += 2;
            }


            connection.setUseCaches(false);

            // "fixedContentLength" is number of bytes that will be written; a GET writes none
            if (doPost)
                connection.setFixedLengthStreamingMode(postNumBytes);

            // Write Size
            int     write = postNumBytes;
            int     totalBytes = postNumBytes;

            // a GET sends no body: opening the output stream would turn it into a POST
            if (doPost)
            {
                OutputStream outputStream =connection.getOutputStream();
                BufferedOutputStream out = new BufferedOutputStream(outputStream);
                int bytesWritten = 0;

                // With postNumBytes = 250 the chunks are 100, 100 and 50, while write goes 250,
                // 150, 50, -50. Progress is sent at 0, 100 and 200 because bytesWritten stays a
                // multiple of 100 until the last chunk. postBody must hold at least postNumBytes
                // bytes.
                while (bytesWritten < totalBytes)
                {
                    if (bytesWritten % BYTES_TO_SEND == 0)
                        sendProgress(NETWORKING_SEND_PROGRESS, bytesWritten, totalBytes, 0, 0);

                    // write bytes to output stream in chunks of BYTES_TO_SEND
                    out.write(postBody, bytesWritten, Math.min(BYTES_TO_SEND, write));
                    bytesWritten += Math.min(BYTES_TO_SEND, write);
                    write -= BYTES_TO_SEND;
                }

                out.flush();
                out.close();
            }

            // Sent for GET too, as 0 of 0, so the caller always sees the send stage finish.
            sendProgress(NETWORKING_SEND_PROGRESS, totalBytes, totalBytes, 0, 0);

            InputStream         inputStream = connection.getInputStream();
            BufferedInputStream input = new BufferedInputStream(inputStream);
            // getContentLength gives -1 when the server sends no length; it is clamped to 0, so
            // the receive total reads 0 until the end.
            int     totalLoadBytes = connection.getContentLength();
            int     loadProgress = 0;

            if (totalLoadBytes < 0)
                totalLoadBytes = 0;

            ByteArrayOutputStream   outputBuffer = new ByteArrayOutputStream(50);
            int b;

            sendProgress(NETWORKING_LOAD_PROGRESS, totalBytes, totalBytes, loadProgress, totalLoadBytes);
            while ((b = input.read()) != -1)
            {
                outputBuffer.write(b);
                loadProgress += 1;

                if (loadProgress % 100 == 0)
                    sendProgress(NETWORKING_LOAD_PROGRESS, totalBytes, totalBytes, loadProgress, totalLoadBytes);
            }
            // Uses the bytes actually read as the total, so the last report shows the download as
            // complete even when the length was unknown.
            sendProgress(NETWORKING_LOAD_PROGRESS, totalBytes, totalBytes, loadProgress, loadProgress);

            inputStream.close();

            return outputBuffer.toByteArray();
        }
        catch (MalformedURLException e)
        {
            Log.d("fmnetworking", "error: MalformedURLException: " + url);
            OriginNativeActivity.requestEvent(requestId,NETWORKING_ERROR,null,0,0,0,0);
            e.printStackTrace();
        }
        catch (UnknownHostException e)
        {
            Log.d("fmnetworking", "error: UnknownHostException: " + url);
            OriginNativeActivity.requestEvent(requestId,NETWORKING_ERROR,null,0,0,0,0);
            e.printStackTrace();
        }
        catch (IOException e)
        {
            Log.d("fmnetworking", "error: IOException: " + url);
            OriginNativeActivity.requestEvent(requestId,NETWORKING_ERROR,null,0,0,0,0);
            e.printStackTrace();
        }
        finally
        {
            // closes the connection's streams too, also after an error
            if (connection != null)
                connection.disconnect();
        }

        // Reached only after an error has already been reported; onPostExecute treats null as
        // nothing more to send.
        return null;    //FAIL!
    }

    protected void onProgressUpdate(Integer... values)
    {
        if (values == null)
            return;

        //[type, sendProgress, sendTotal, receiveProgress, receiveTotal]
        Log.e("networking", "networking progress: type: " + values[0] + " send: " + values[1] + " of " + values[2] + " receive: " + values[3] + " of " + values[4]);
        // The array is [type, sent, send total, received, receive total], matching the arguments
        // of requestEvent.
        OriginNativeActivity.requestEvent(requestId,values[0],null,values[1],values[2],values[3],values[4]);
    }

    protected void onPostExecute(byte[] response)
    {
        if (response == null)
            return;

        // The reply length is used as both the received count and the receive total.
        OriginNativeActivity.requestEvent(requestId,NETWORKING_SUCCESS,response,0,0,response.length,response.length);
    }

    private void sendProgress(int type, int sendProgress, int sendTotal, int receiveProgress, int receiveTotal)
    {
        Integer[]       progress = new Integer[5];

        progress[0] = type;
        progress[1] = sendProgress;
        progress[2] = sendTotal;
        progress[3] = receiveProgress;
        progress[4] = receiveTotal;

        publishProgress(progress);
    }

}
