package sybelix;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

public class sound {

    // Plays sound nr: 0 tile selected, 1 pair removed, 2 undo, 3 board cleared. Every sound
    // passes here, so game.soundon switches them all.
    public void play_sound(int nr) {
        if (!Main.my_game.soundon) {
            return;
        }
        try {
            AudioInputStream ais = AudioSystem.getAudioInputStream(getClass().getResource("/sounds/sound" + nr + ".wav"));
            Clip clip = AudioSystem.getClip();
            clip.addLineListener(e -> {
                if (e.getType() == LineEvent.Type.STOP) {
                    clip.close();
                }
            });
            clip.open(ais);
            clip.start();
        } catch (Exception e) {
            System.out.println("sound " + nr + " not played: " + e);
        }
    }
}
