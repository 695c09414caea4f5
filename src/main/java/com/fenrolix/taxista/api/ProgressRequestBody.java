package com.fenrolix.taxista.api;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * Clase que indica el progreso de subida de un archivo. El listener suscrito
 * será notificado por cada bloque de información subida del archivo.
 * @see RequestBody
 */
public class ProgressRequestBody extends RequestBody {

    /**
     * Each read moves at most 2048 bytes, so a 1,048,576-byte file posts 512 progress updates.
     */
    private static final int DEFAULT_BUFFER_SIZE = 2048;
    private int numWriteToCalls=0;

    public interface UploadCallBacks{
        void onProgressUploadFile(int idFile,int percent);
    }

    private File file;
    private MediaType mediaType;
    private UploadCallBacks listener;
    private int fileIndex;

    /**
     * Constructor de la clase donde se le pasa las instrucciones para leer el archivo.
     * @param index identificador del archivo (se utiliza si se aplica para varios archivos).
     * @param mediaType tipo de MediaType que se va a subir.
     * @param file información del File con su nombre y tamaño
     * @param listener listener suscrito para recibir las notificaciones.
     */
    public ProgressRequestBody(int index, MediaType mediaType, File file, UploadCallBacks listener){
        this.mediaType = mediaType;
        this.file=file;
        this.listener=listener;
        this.fileIndex=index;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public long contentLength() throws IOException {
        // This must match the bytes writeTo sends, or OkHttp fails the request. It reads the
        // length again, so a file that changes between this call and writeTo breaks that match.
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // writeTo can run more than once per request. Each run opens the file again and counts
        // uploaded from zero, so progress starts over.
        numWriteToCalls++;

        // Preparación para la subida del archivo y conexión de progreso.
        long fileLength=file.length();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        // A missing file makes FileInputStream throw FileNotFoundException here, before the try
        // block, so there is no stream to close.
        FileInputStream in=new FileInputStream(file);
        long uploaded=0;
        try
        {
            int read;
            // Progress goes to the main thread, so the listener can update views.
            Handler handler = new Handler(Looper.getMainLooper());
            // Mientras haya información la continuamos leyendo hasta llegar al final
            while ((read=in.read(buffer))!=-1){
                uploaded+=read;
                sink.write(buffer,0,read);
                // A new ProgressUpdater holds a snapshot of uploaded, because the counter keeps
                // changing after the post.
                if(numWriteToCalls>0)
                    // Notificamos el progreso al listener en el hilo principal
                    handler.post(new ProgressUpdater(uploaded,fileLength));
            }
        }finally
        {
            // The stream is closed even when sink.write throws.
            in.close();
        }
    }

    /**
     * Clase que cuando se ejecuta proporciona el porcentaje de subida del archivo.
     */
    private class ProgressUpdater implements Runnable{
        private long mUploaded;
        private long mTotal;

        ProgressUpdater(long uploaded,long total){
            mUploaded=uploaded;
            mTotal=total;
        }

        @Override
        public void run() {
            // The product is computed in long before dividing. For example, 1024 of 4096 bytes
            // gives 25. An empty file posts no updates, so mTotal is never zero here.
            listener.onProgressUploadFile(fileIndex,(int)(100 * mUploaded /mTotal));
        }
    }
}
