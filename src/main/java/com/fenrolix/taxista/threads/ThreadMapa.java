package com.fenrolix.taxista.threads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fenrolix.taxista.Utils.Connector;
import com.fenrolix.taxista.Utils.Log;
import com.fenrolix.taxista.maps.Cuadrante;
import com.fenrolix.taxista.maps.Marco;
import com.fenrolix.taxista.maps.Punto;
import com.fenrolix.taxista.maps.XMLParserMapa;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Downloads the map XML and posts the result to the handler. what 0 carries a DatosMapa; -1 and -2
 * carry null.
 */
public class ThreadMapa extends Thread {

    public static final int FIN_THREAD_MAPA = 123;

    public static class DatosMapa {
        public ArrayList<Cuadrante> cuadrantes;
        public Marco marco;
        public ArrayList<Punto> puntos;
    }

    private Handler myHandler;
    private Context mContext;
    private String mData;
    private String mUrl;
    private boolean mCliente;

    private ArrayList<Cuadrante> cuadrantes;
    private Marco marco;
    private ArrayList<Punto> puntos;

    public ThreadMapa(final Context context, Handler handler, String data, String url, boolean cliente) {
        myHandler = handler;
        mContext = context;
        mData = data;
        mUrl = url;
        mCliente = cliente;
    }


    @Override
    public void run() {

        Log.d("ThreadMapa. Thread lanzado");

        Message msg = new Message();

        String xmlData;
        int iResult;
        int iResultPuntos;

        try {
            // Obtenemos los XML
            xmlData = Connector.getData(mContext, mData, mUrl, mCliente);

            // Parseamos los cuadrantes
            iResult = parseCuadrados(xmlData);

            // Parseamos los puntos, si los cuadrantes no han enviado ya su error
            iResultPuntos = iResult == 0 ? parsePuntos(xmlData) : -1;

        } catch (SocketTimeoutException e) {
            Log.i("Error de conexion con los mapas\n" + e.getMessage());
            msg.what = -1;
            msg.obj = null;
            myHandler.sendMessage(msg);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            msg.what = -1;
            msg.obj = null;
            myHandler.sendMessage(msg);
            return;
        }

        // The success message is sent only if both parses succeed; otherwise parseCuadrados has
        // sent the error.
        if (iResult == 0 && iResultPuntos == 0) {
            msg.what = 0;
            DatosMapa datos = new DatosMapa();
            datos.cuadrantes = cuadrantes;
            datos.marco = marco;
            datos.puntos = puntos;
            msg.obj = datos;
            myHandler.sendMessage(msg);
        }

        super.run();
    }

    /**
     * Realiza el parseo de los cuadrantes y el marco del mapa
     *
     * @param data Cadena de caracteres con la informacion
     * @return 0 si el parseo fue correcto, -1 en caso contrario
     */
    private int parseCuadrados(String data) {

        Message msg = new Message();

        // A "500", empty or unreadable response sends its error message from here.
        if (data.equals("500")) {
            msg.what = -2;
            msg.obj = null;
            myHandler.sendMessage(msg);
        } else if (data.equals("")) {
            msg.what = -1;
            msg.obj = null;
            myHandler.sendMessage(msg);
        } else {
            XMLParserMapa parser = new XMLParserMapa();
            if (parser.parse(data) == -1) {
                msg.what = -1;
                msg.obj = null;
                myHandler.sendMessage(msg);
                return -1;
            } else {
                cuadrantes = parser.getCuadrantes();
                marco = parser.getMarco();
                return 0;
            }
        }
        return -1;
    }

    /**
     * Realiza el parseo de los puntos de mapa
     *
     * @param data Cadena de caracteres con la informacion
     * @return 0 si el parseo fue correcto, -1 en caso contrario
     */
    private int parsePuntos(String data) {

        Message msg = new Message();

        if (data.equals("500")) {
            msg.what = -2;
            msg.obj = null;
            myHandler.sendMessage(msg);
        } else if (data.equals("")) {
            msg.what = -1;
            msg.obj = null;
            myHandler.sendMessage(msg);
        } else {
            XMLParserMapa parser = new XMLParserMapa();
            if (parser.parse(data) == -1) {
                return -1;
            } else {
                puntos = parser.getPuntos();
                return 0;
            }
        }
        return -1;
    }

}
