package com.renviria.youear;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: the phone (Telefono) starts the app, then runs the steps of the script named
 * by -Dscript, one a line, printing the screen and writing a screenshot after each. With no script
 * it opens the main screen, prints it and writes one screenshot.
 *
 * Steps: tap X | longtap X (X: id name, text, or id@row) | row N | longrow N | type ID TEXT | select ID TEXT |
 * menu TITLE | dialog TEXT | seek MS | page TITLE | open URL | net off|wifi|mobile |
 * permission yes|no | back | restart | turn | close | wait | time SECONDS. Lines starting with # are skipped.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "");
        File shots = new File(System.getProperty("shots.dir", "target/shots"));
        List<String> steps = new ArrayList<>();
        if (!script.isEmpty()) steps.addAll(Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8));

        Telefono phone = new Telefono();
        phone.Arrancar();
        phone.Esperar();
        System.out.println("\n######## start");
        Show(phone, new File(shots, "00-start.png"));

        int n = 0;
        for (String line : steps) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            n++;
            String[] w = line.split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            System.out.println(String.format("\n######## %02d %s", n, line));
            try {
                switch (w[0]) {
                    case "tap": phone.Tocar(arg); break;
                    case "longtap": phone.TocarLargo(arg); break;
                    case "row": phone.Fila(Integer.parseInt(arg), false); break;
                    case "longrow": phone.Fila(Integer.parseInt(arg), true); break;
                    case "type": phone.Escribir(arg.split("\\s+", 2)[0], arg.contains(" ") ? arg.split("\\s+", 2)[1] : ""); break;
                    case "select": phone.Elegir(arg.split("\\s+", 2)[0], arg.split("\\s+", 2)[1]); break;
                    case "menu": phone.Menu(arg); break;
                    case "dialog": phone.Dialogo(arg); break;
                    case "seek": phone.Barra(Integer.parseInt(arg)); break;
                    case "page": phone.Pagina(arg); break;
                    case "open": phone.Abrir(arg); break;
                    case "net": phone.Conexion(arg.equals("mobile") ? "movil" : arg); break;
                    case "permission": phone.Permisos(arg.equals("yes")); break;
                    case "back": phone.Atras(); break;
                    case "restart": phone.Reiniciar(); break;
                    case "turn": phone.Girar(); break;
                    case "close": phone.Apagar(); break;
                    case "wait": phone.Esperar(); break;
                    case "time": phone.Tiempo(Integer.parseInt(arg)); break;
                    default: throw new IllegalArgumentException("unknown step");
                }
            } catch (RuntimeException e) {
                System.out.println("!! step failed: " + e); e.printStackTrace(System.out);
            }
            Show(phone, new File(shots, String.format("%02d-%s.png", n, w[0])));
        }
    }

    private static void Show(Telefono phone, File shot) throws Exception {
        System.out.print(phone.Eventos());
        System.out.print(phone.Pantalla());
        if (phone.Arriba() != null) {
            phone.Captura(shot);
            System.out.println("screenshot: " + shot);
        }
    }
}
