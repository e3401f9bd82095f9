// Stands in for the IntelliJ Platform's PersistentStateComponent: state kept as a bean XML file under
// <idea.config.path>/options/<storage file>, loaded when the service is created and saved by saveSettings().
package com.intellij.openapi.components;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * State is stored as a java.beans XMLEncoder file, not in the platform's own component XML format.
 * The platform loads and saves state itself, with no static load or save, so these files cannot be
 * exchanged with a real IDE's options.
 */
public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);

    static File storageFile(Object component) {
        State s = component.getClass().getAnnotation(State.class);
        String name = s == null ? component.getClass().getSimpleName() + ".xml"
            : s.storages().length > 0 && !s.storages()[0].value().isEmpty() ? s.storages()[0].value() : s.name() + ".xml";
        String dir = System.getProperty("idea.config.path", System.getProperty("user.home") + "/.standin-ide/config");
        return new File(dir, "options/" + name);
    }

    @SuppressWarnings("unchecked")
    static void load(PersistentStateComponent<?> component) {
        File f = storageFile(component);
        if (!f.isFile()) return;
        try (XMLDecoder d = new XMLDecoder(new FileInputStream(f), null, null, component.getClass().getClassLoader())) {
            ((PersistentStateComponent<Object>) component).loadState(d.readObject());
        } catch (Exception e) {
            System.err.println("[ide] cannot read " + f + ": " + e);
        }
    }

    static void save(PersistentStateComponent<?> component) {
        File f = storageFile(component);
        f.getParentFile().mkdirs();
        try (XMLEncoder e = new XMLEncoder(new FileOutputStream(f))) {
            e.writeObject(component.getState());
        } catch (Exception e) {
            System.err.println("[ide] cannot write " + f + ": " + e);
        }
    }
}
