/*
 * Starts the game when the MIDlet is constructed. It reads the SMS-Channel and SMS-GameId
 * application properties, using fixed defaults when they are missing or empty, and stores itself
 * in the static instance. It then passes the display to TimerUtil and loads the saved record
 * before creating, showing and starting the GameView canvas. Pausing the app and starting it again
 * both clear GameView.keyMask and stop all sounds, and pausing also raises Game.skipRequested. The
 * exit command destroys the MIDlet only after GameView.quitRequested is set.
 */
package dk.torlatro.wallbreaker2;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;
import unnamed.GameView;
import unnamed.SoundManager;
import unnamed.TimerUtil;

public class PMMIDlet extends MIDlet implements CommandListener {
	
    private GameView canvas;
    
    public PMMIDlet() {
    	
    	// Get the channel name from .jad
    	smsChannel = getAppProperty("SMS-Channel");

    	// Get the gameId from .jad
    	smsGameId = getAppProperty("SMS-GameId");
    	// A property that is absent (null) or empty falls back to the built-in value.
    	if (smsChannel==null || smsChannel.length()<=0) smsChannel = "99E";
    	if (smsGameId==null || smsGameId.length()<=0) {
    		smsGameId = "GAME_ID";
    	}
    	
		smsNumber = "1000000000";
		// instance is assigned before Game.loadRecord() and before the canvas starts, so it is
		// already set while they run.
		instance = this;
		TimerUtil.setDisplay(Display.getDisplay(this));
		Game.loadRecord();
    	
        if (canvas == null) {
            try {
				canvas = new GameView();
				Display.getDisplay(this).setCurrent(canvas);
				// The canvas is started only after it is the current displayable, and it receives
				// this MIDlet.
				canvas.start(this);
			} catch (IOException e) {
			}
        }
    }

    public final void startApp() {
        // The canvas is null only when constructing GameView threw an IOException, and in that
        // case no input or sound reset is done.
        if (canvas != null) {
            GameView.keyMask = 0;
            SoundManager.queueStopAll();
            SoundManager.update();
        }
    }
    public final void pauseApp() {
        GameView.keyMask = 0;
        Game.skipRequested = true; // opens the game's pause or resume menu, as hideNotify does
        SoundManager.queueStopAll();
        SoundManager.update();
        notifyPaused();
    }
    public final void destroyApp(boolean unconditional) {
    }
    
    public final void commandAction(Command c, Displayable s) {
        if (c.getCommandType() == Command.EXIT){
            quitIfAllowed();
        }
    }
    public final void quitIfAllowed() {
        // Both conditions must hold, so an exit command is ignored until the game has set
        // quitRequested.
        if (canvas != null && GameView.quitRequested) notifyDestroyed();
    }

	public static String pendingText = "";
	public static int levelLimit = 11;
	public static int selectedLevel = 0;
	public static PMMIDlet instance;
	public static boolean started;
	
	public static String smsChannel, smsGameId, smsNumber; 

	public static final String channelCodes[] = {"BXBY20", "BXSC20", "BXTJ00"};

}
