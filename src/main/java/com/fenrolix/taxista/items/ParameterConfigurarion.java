/*
 * Gathers device and system settings through setters and renders them as an HTML fragment in
 * toString. The settings include OS version, model, notification and location switches, battery
 * options, overlay permission, accelerometer state and RAM figures. Which entries appear depends
 * on the platform checks in Utility: the Q branch adds background location, the Q and M branches
 * add mostrarSobreOtrasApps, and the fallback omits both. The object only stores the values it is
 * given; nothing here reads the device itself.
 */
package com.fenrolix.taxista.items;

import com.fenrolix.taxista.Utils.Utility;

/**
 * CONTENEDOR DE PARAMETROS DE CONFIGURACION DEL SISTEMA OPERATIVO
 */
public class ParameterConfigurarion {

    String version;
    String sistema;
    String modelo;
    boolean notificacionesActivada;
    boolean localizacionActivada;
    boolean localizacionEnSegundoPlanoActivada;
    boolean ahorroDeBateria;
    boolean mostrarSobreOtrasApps;
    boolean sensorAcelerometroActivado;
    /**
     * Printed as the raw number with no unit or formatting, so the caller decides the unit;
     * memoriaRamLibre below is treated the same way.
     */
    long memoriaRamTotal;
    long memoriaRamLibre;
    boolean ignorarOptimizacionBateria;

    /**
     * Every field starts at its Java default, so a value never set renders as null for strings,
     * false for flags and 0 for memory, for example version='null'.
     */
    public ParameterConfigurarion(){

    }

    public void setIgnorarOptimizacionBateria(boolean ignorarOptimizacionBateria) {
        this.ignorarOptimizacionBateria = ignorarOptimizacionBateria;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSistema(String sistema) {
        this.sistema = sistema;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public void setNotificacionesActivada(boolean notificacionesActivada) {
        this.notificacionesActivada = notificacionesActivada;
    }

    public void setLocalizacionActivada(boolean localizacionActivada) {
        this.localizacionActivada = localizacionActivada;
    }

    public void setLocalizacionEnSegundoPlanoActivada(boolean localizacionEnSegundoPlanoActivada) {
        this.localizacionEnSegundoPlanoActivada = localizacionEnSegundoPlanoActivada;
    }

    public void setMostrarSobreOtrasApps(boolean mostrarSobreOtrasApps) {
        this.mostrarSobreOtrasApps = mostrarSobreOtrasApps;
    }

    public void setAhorroDeBateria(boolean ahorroDeBateria) {
        this.ahorroDeBateria = ahorroDeBateria;
    }

    public void setSensorAcelerometroActivado(boolean sensorAcelerometroActivado) {
        this.sensorAcelerometroActivado = sensorAcelerometroActivado;
    }

    public void setMemoriaRamTotal(long memoriaRamTotal) {
        this.memoriaRamTotal = memoriaRamTotal;
    }

    public void setMemoriaRamLibre(long memoriaRamLibre) {
        this.memoriaRamLibre = memoriaRamLibre;
    }

    @Override
    public String toString() {

        // Q is tested before M, so when both checks hold the fuller Q branch wins; reordering them
        // would hide the background location entry.
        if (Utility.isAndroidQ()){
            // Each entry is a br tag plus a bold label. String values are wrapped in single
            // quotes, while flags and longs are printed bare. The background location label
            // differs from its field name.
            return  "<br><b>version=</b>'" + version + '\'' +
                    ",<br><b>sistema=</b>'" + sistema + '\'' +
                    ",<br><b>modelo=</b>'" + modelo + '\'' +
                    ",<br><b>notificacionesActivada=</b>" + notificacionesActivada +
                    ",<br><b>localizacionActivada=</b>" + localizacionActivada +
                    ",<br><b>localizacionActivadaEnSegundoPlano=</b>" + localizacionEnSegundoPlanoActivada +
                    ",<br><b>memoriaRamTotal=</b>" + memoriaRamTotal +
                    ",<br><b>memoriaRamLibre=</b>" + memoriaRamLibre +
                    ",<br><b>mostrarSobreOtrasApps=</b>" + mostrarSobreOtrasApps +
                    ",<br><b>ahorroDeBateriaActivada=</b>" + ahorroDeBateria +
                    ",<br><b>sensorAcelerometroActivado=</b>" + sensorAcelerometroActivado +
                    ",<br><b>ignorarOptimizacionBateria=</b>" + ignorarOptimizacionBateria;

        }else if (Utility.isAndroidM()){
            // Same entries as the Q branch minus background location, since
            // localizacionEnSegundoPlanoActivada is left out.
            return  "<br><b>version=</b>'" + version + '\'' +
                    ",<br><b>sistema=</b>'" + sistema + '\'' +
                    ",<br><b>modelo=</b>'" + modelo + '\'' +
                    ",<br><b>notificacionesActivada=</b>" + notificacionesActivada +
                    ",<br><b>localizacionActivada=</b>" + localizacionActivada +
                    ",<br><b>memoriaRamTotal=</b>" + memoriaRamTotal +
                    ",<br><b>memoriaRamLibre=</b>" + memoriaRamLibre +
                    ",<br><b>mostrarSobreOtrasApps=</b>" + mostrarSobreOtrasApps +
                    ",<br><b>ahorroDeBateriaActivada=</b>" + ahorroDeBateria +
                    ",<br><b>sensorAcelerometroActivado=</b>" + sensorAcelerometroActivado +
                    ",<br><b>ignorarOptimizacionBateria=</b>" + ignorarOptimizacionBateria;

        }else {
            // The fallback drops both background location and mostrarSobreOtrasApps, so values set
            // for those are stored but never shown.
            return  "<br><b>version=</b>'" + version + '\'' +
                    ",<br><b>sistema=</b>'" + sistema + '\'' +
                    ",<br><b>modelo=</b>'" + modelo + '\'' +
                    ",<br><b>notificacionesActivada=</b>" + notificacionesActivada +
                    ",<br><b>localizacionActivada=</b>" + localizacionActivada +
                    ",<br><b>memoriaRamTotal=</b>" + memoriaRamTotal +
                    ",<br><b>memoriaRamLibre=</b>" + memoriaRamLibre +
                    ",<br><b>ahorroDeBateriaActivada=</b>" + ahorroDeBateria +
                    ",<br><b>sensorAcelerometroActivado=</b>" + sensorAcelerometroActivado +
                    ",<br><b>ignorarOptimizacionBateria=</b>" + ignorarOptimizacionBateria;
        }

    }

}
