package com.fenrolix.taxista.maps;

import android.util.Xml;

import com.fenrolix.taxista.Utils.Log;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * Reads the legacy XML map that ThreadMapa downloads:
 * <pre>
 * &lt;mapa&gt;
 *   &lt;marco norte=".." sur=".." este=".." oeste=".."/&gt;
 *   &lt;cuadrante id=".." norte=".." sur=".." este=".." oeste=".."/&gt;
 *   &lt;punto nombre=".." latitud=".." longitud=".."/&gt;
 * &lt;/mapa&gt;
 * </pre>
 * Elements may come in any order; other elements are skipped.
 */
public class XMLParserMapa {

    private ArrayList<Cuadrante> cuadrantes = new ArrayList<>();
    private Marco marco;
    private ArrayList<Punto> puntos = new ArrayList<>();

    /**
     * @return 0 when the whole text was read, -1 when it is not well-formed XML or a coordinate is
     * missing or not a number.
     */
    public int parse(String data) {
        ArrayList<Cuadrante> newCuadrantes = new ArrayList<>();
        ArrayList<Punto> newPuntos = new ArrayList<>();
        Marco newMarco = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(data));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (parser.getName()) {
                    case "marco":
                        newMarco = new Marco(number(parser, "norte"), number(parser, "sur"),
                                number(parser, "este"), number(parser, "oeste"));
                        break;
                    case "cuadrante":
                        newCuadrantes.add(new Cuadrante(parser.getAttributeValue(null, "id"),
                                number(parser, "norte"), number(parser, "sur"),
                                number(parser, "este"), number(parser, "oeste")));
                        break;
                    case "punto":
                        newPuntos.add(new Punto(parser.getAttributeValue(null, "nombre"),
                                number(parser, "latitud"), number(parser, "longitud")));
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Log.e("XMLParserMapa", e.getMessage());
            return -1;
        }
        cuadrantes = newCuadrantes;
        marco = newMarco;
        puntos = newPuntos;
        return 0;
    }

    private static double number(XmlPullParser parser, String attribute) {
        // A missing attribute gives null, which parseDouble rejects like any non-number.
        return Double.parseDouble(parser.getAttributeValue(null, attribute));
    }

    public ArrayList<Cuadrante> getCuadrantes() {
        return cuadrantes;
    }

    /** Null when the map has no frame. */
    public Marco getMarco() {
        return marco;
    }

    public ArrayList<Punto> getPuntos() {
        return puntos;
    }
}
