/*
 * Shows a start menu with a background image and two commands, and launches the game canvas.
 * Choosing Start plays a click, builds a fresh PongCanvas, makes it current, sizes it with init
 * and runs it on its own thread. It then starts looping background music, whose player is kept in
 * music so the canvas can stop it. Choosing Exit plays a click and ends the MIDlet. Each click
 * player registers this object as its listener, which closes the player once it finishes.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Neopong extends MIDlet implements CommandListener, PlayerListener {
    private Display display;
    private PongCanvas game;
    private Form menuForm;
    private Command startCommand;
    private Command exitCommand;
    private Image backgroundImage; 
    /**
     * Package-visible so PongCanvas can stop it; it stays null until musica first succeeds.
     */
    Player music;

    public Neopong() {
        try {
        	
            display = Display.getDisplay(this);
            menuForm = new Form("   Juego Clasico Neopong v1.0");
            startCommand = new Command("Iniciar",Command.OK,0);
            exitCommand = new Command("Salir",Command.EXIT,1);
            menuForm.addCommand(startCommand);
            menuForm.setCommandListener(this);
            menuForm.addCommand(exitCommand);
            menuForm.setCommandListener(this);
            // A missing image throws IOException; the catch appends its message instead, and the
            // menu still shows with both commands.
            backgroundImage = Image.createImage("fondo2.png");
            ImageItem imageItem = new ImageItem("", backgroundImage, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_VCENTER | ImageItem.LAYOUT_DEFAULT, "");
            menuForm.append(imageItem);
        } catch (IOException e) {
            menuForm.append(e.getMessage());
        }
    }

    public void startApp() {
        display.setCurrent(menuForm);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * notifyDestroyed does not call destroyApp; the MIDlet only tells the platform it has
     * finished.
     */
    public void salirDelJuego(){
    	notifyDestroyed();
    	System.gc();
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c == startCommand) {
            sonido();
            game = new PongCanvas(this);
            display.setCurrent(game);
            // init must run before the thread starts, because it sets running to true and run
            // exits at once while running is false.
            game.init();
            new Thread(game).start();
            musica();
        }
        if (c == exitCommand) {
            sonido();
            salirDelJuego();
           
        }
    }
    
    public void musica(){
    	try {
         	Player sound = Manager.createPlayer(getClass().getResourceAsStream("tiger.mp3"), "audio/mp3");
         	sound.prefetch();
         	// A loop count of -1 repeats the track until the player is stopped.
         	sound.setLoopCount(-1);
         	sound.start();
         	// Stored only after start succeeds, so a failure leaves the earlier player, or null,
         	// in place.
         	music = sound;
    	} catch (Exception e) {
       		Alert alert = new Alert("Error", "No se pudo reproducir el sonido." + e.toString(), null, AlertType.ERROR);
       		alert.setTimeout(Alert.FOREVER);
       		display.setCurrent(alert);
   		}
    }
    
    public void sonido(){
    	try {
         	Player sound = Manager.createPlayer(getClass().getResourceAsStream("click.wav"), "audio/x-wav");
         	sound.prefetch();
         	sound.addPlayerListener(this);
         	sound.start();
    	} catch (Exception e) {
       		Alert alert = new Alert("Error", "No se pudo reproducir el sonido." + e.toString(), null, AlertType.ERROR);
       		alert.setTimeout(Alert.FOREVER);
       		display.setCurrent(alert);
   		}
    }

    // A click player is closed once it has played, so its resources go back to the phone.
    public void playerUpdate(Player player, String event, Object eventData) {
    	if (PlayerListener.END_OF_MEDIA.equals(event)) {
    		player.close();
    	}
    }
}
