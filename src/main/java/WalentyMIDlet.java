import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class WalentyMIDlet extends MIDlet {
    private GameCanvas game;
    
    private boolean soundOn = false;
    private GameScreen menu;
    public GameRenderer renderer;
    public char[] nickname;
    public String[] highScoreNames;
    public int[] highScores;
    public SoundManager sound;
    private boolean vibrationOn;
    public static boolean girlMode;
    public byte volume;
    public byte difficulty;
    public int counter = 0;
    public int lastScoreSlot;
    

    public void startApp() {
        soundOn = false;
        Displayable d = Display.getDisplay(this).getCurrent();
        if (renderer == null)	renderer=new GameRenderer();
        if (menu == null)	menu = new GameScreen(this);
        loadSettings();
        if (sound == null)	sound = new SoundManager();
        if (d == null){
        	Display.getDisplay(this).setCurrent(menu);  
            menu.start();
        }else
        	if (game != null && d == game){
        		game.resume();
        	}else if (menu != null && d == menu){
        		menu.start();
        	}
    }

    public void pauseApp() {
        if (game != null) {
            game.pause();
        }
    }


    public void destroyApp(boolean unconditional) {
    	saveSettings();
        if (game != null) {
            game.stop();
        }
    	System.gc();   
    	notifyDestroyed();
    }
    
    public void startGame(int level, int stage){
    	 if (game != null) {
    		 game.stop();
    		 game=null;
    	 }
    	 game=new GameCanvas(this, level, stage);
    	 game.start();
    	 Display.getDisplay(this).setCurrent(game);
    }
    
    public void onGameEnded(){
    	renderer.loaded=false;
    	renderer.unloadImages();
    	switch(this.game.exitCode){
    		case '\u0000':
    			saveGame();
    			menu.recordScore(game.score);
		        if (game != null) {
		            game.stop();
		            game=null;
		        }
    			Display.getDisplay(this).setCurrent(menu);
		        menu.start();
    		break;
    		case '\u0002':
    			menu.recordScore(game.score);
    			try{
    				 RecordStore.deleteRecordStore("Save");
    			}catch(Exception e){}
		        if (game != null) {
		            game.stop();
		            game=null;
		        }
    			Display.getDisplay(this).setCurrent(menu);
		        menu.start();
    		break;
    	}
    	renderer.loadTexts();
    }
    
    public boolean getSoundOn(){
    	return soundOn;
    }
    
    public void setSoundOn(boolean sound){
    	soundOn=sound;
    }
    
    
    public void loadGame(){
    	RecordStore rms=null;
        try {
            rms = RecordStore.openRecordStore("Save", true);
            if (rms.getNumRecords() > 0) {
                byte[] data = rms.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                game.level = dis.readInt();
                dis.readInt();
                this.game.score = dis.readInt();
                girlMode = dis.readBoolean();
                dis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rms != null) {
                try {
                    rms.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        this.game.loadLevel();
    }
    
    public void saveGame(){
    	
        RecordStore rms = null;
        try {
            RecordStore.deleteRecordStore("Save");
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        try {
            rms = RecordStore.openRecordStore("Save", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(game.level);
            dos.writeInt(0);
            dos.writeInt(game.score);
            dos.writeBoolean(girlMode);
            byte[] data = baos.toByteArray();
            rms.addRecord(data, 0, data.length);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        } finally {
            if (rms != null) {
                try {
                    rms.closeRecordStore();
                } catch (Exception e) {
                    System.err.println(e.getMessage());
                }
            }
        }
    }

    public boolean hasSave() {
        try {
            RecordStore.openRecordStore("Save", false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    public void saveSettings(){
    	try{
    		RecordStore record=RecordStore.openRecordStore("options", false);
    		try{
				if(record.getNumRecords()==1){
					byte[] data=new byte[4];					
					if(soundOn)	data[0]=(byte)1;
					else data[0]=(byte)0;
					if(this.vibrationOn)	data[1]=(byte)1;
					else data[1]=(byte)0;
					data[2]=(byte)volume;
					data[3]=(byte)difficulty;
					RecordEnumeration enu=record.enumerateRecords(null, null, true);
						record.setRecord(enu.nextRecordId(), data, 0, data.length);
					record.closeRecordStore();
				}
			}catch(RecordStoreException rse){}
    	}catch(RecordStoreException rse){}
    	
    	try{
    		RecordStore record=RecordStore.openRecordStore("NickName", false);
    		try{
				if(record.getNumRecords()==1){
					byte[] data=new byte[4];					
					for(int i=0;i<4;i++){
						data[i]=(byte)nickname[i];	
					}
					RecordEnumeration enu=record.enumerateRecords(null, null, true);
						record.setRecord(enu.nextRecordId(), data, 0, data.length);
					record.closeRecordStore();
				}
			}catch(RecordStoreException rse){}
    	}catch(RecordStoreException rse){}
    	
    	saveHighScores();

    	
    }

	public void loadSettings(){
		
		try{
    		RecordStore record=RecordStore.openRecordStore("options", true);            
            if(record.getNumRecords()==0){
            	byte[] data=new byte[4];
            	data[0]=(byte)0;
            	data[1]=(byte)0;
            	data[2]=(byte)5;
            	data[3]=(byte)1;
            	record.addRecord(data, 0, data.length);
            	soundOn=false;
            	setVibrationOn(false);
            	volume=5;
            	difficulty=1;
            }else{	
	            RecordEnumeration enu=record.enumerateRecords(null, null, true);
	            byte[] data=record.getRecord(enu.nextRecordId());
	            if(data.length==4){
		            if(data[0]==(byte)1)	soundOn=true;
		            else soundOn=false;
		            if(data[1]==(byte)1)	vibrationOn=true;
		            else vibrationOn=false;
		            volume=data[2];
		            difficulty=data[3];
		            if(sound!=null)	sound.setVolume(volume);
	            }
            }
            record.closeRecordStore();
            highScoreNames[0] = "TOST";
            highScores[0] = 300;
            highScoreNames[1] = "MAD ";
            highScores[1] = 250;
            highScoreNames[2] = "ASIA";
            highScores[2] = 200;
            highScoreNames[3] = "PONY";
            highScores[3] = 150;
            highScoreNames[4] = "ANNA";
            highScores[4] = 100;
            loadHighScores();

        }catch(RecordStoreException rse){}
        
        try{
    		RecordStore record=RecordStore.openRecordStore("NickName", true);            
            if(record.getNumRecords()==0){
            	byte[] data=new byte[4];
            	String texts = "AAAA";
            	data[0]=(byte)texts.charAt(0);
            	data[1]=(byte)texts.charAt(1);
            	data[2]=(byte)texts.charAt(2);
            	data[3]=(byte)texts.charAt(3);
            	record.addRecord(data, 0, data.length);
            	nickname[0]='A';
            	nickname[1]='A';
            	nickname[2]='A';
            	nickname[3]='A';
            }else{	
	            RecordEnumeration enu=record.enumerateRecords(null, null, true);
	            byte[] data=record.getRecord(enu.nextRecordId());
	            if(data.length==4){
		            for(int i = 0; i < 4; i++){
		            	nickname[i] = (char)data[i];
		            }
	            }
            }
            record.closeRecordStore();
        }catch(RecordStoreException rse){}
	}
	
	public void setVibrationOn(boolean vibration){
		vibrationOn=vibration;
		if(vibrationOn) vibrate();
	}
	
	public boolean getVibrationOn(){
		return vibrationOn;
	}
	
	public void vibrate(){
		if(vibrationOn){
			try {
				Display.getDisplay(this).vibrate(1300);
			}catch(Exception e) {}
		}
	}
    
    private void loadHighScores(){
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("HS", true);
            if (rms.getNumRecords() > 0) {
                byte[] data = rms.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                lastScoreSlot = dis.readInt();
                for (int i=0; i < 5; i++) {
                	
                    highScores[i] = dis.readInt();
                    highScoreNames[i] = "";
                    highScoreNames[i] += dis.readChar();
                    highScoreNames[i] += dis.readChar();
                    highScoreNames[i] += dis.readChar();
                    highScoreNames[i] += dis.readChar();
                }
                dis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rms != null) {
                try {
                    rms.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    public void saveHighScores() {
        RecordStore rms = null;
        try {
            RecordStore.deleteRecordStore("HS");
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        try {
            rms = RecordStore.openRecordStore("HS", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(lastScoreSlot);
            for (int i=0; i < 5; i++) {
                dos.writeInt(highScores[i]);
                dos.writeChar(highScoreNames[i].charAt(0));
                dos.writeChar(highScoreNames[i].charAt(1));
                dos.writeChar(highScoreNames[i].charAt(2));
                dos.writeChar(highScoreNames[i].charAt(3));
            }
            byte[] data = baos.toByteArray();
            rms.addRecord(data, 0, data.length);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        } finally {
            if (rms != null) {
                try {
                    rms.closeRecordStore();
                } catch (Exception e) {
                    System.err.println(e.getMessage());
                }
            }
        }
    }

    public WalentyMIDlet() {
    	highScoreNames = new String[5];
        highScores = new int[5];
        lastScoreSlot = -1;
    	
    	nickname = new char[4];
    }
    
}
