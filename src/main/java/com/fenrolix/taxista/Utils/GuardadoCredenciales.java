package com.fenrolix.taxista.Utils;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The driver's saved login (licence and PIN) for "remember credentials", kept in the app-private
 * file Tags.SETTINGS_D.
 */
public class GuardadoCredenciales {

    private final Context context;

    public GuardadoCredenciales(Context context) {
        this.context = context.getApplicationContext();
    }

    public void guardarDatos(String licencia, String pin) {
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(Tags.SETTINGS_D, Context.MODE_PRIVATE))) {
            out.writeUTF(licencia);
            out.writeUTF(pin);
        } catch (IOException e) {
            Log.e("GuardadoCredenciales", e.getMessage());
        }
    }

    public boolean hayDatosGuardados() {
        return getDatos() != null;
    }

    /**
     * @return [0] licence, [1] PIN; null when nothing is saved
     */
    public String[] getDatos() {
        try (DataInputStream in = new DataInputStream(context.openFileInput(Tags.SETTINGS_D))) {
            return new String[]{in.readUTF(), in.readUTF()};
        } catch (IOException e) {
            return null;
        }
    }

    public void borrarArchivos() {
        context.deleteFile(Tags.SETTINGS_D);
    }
}
