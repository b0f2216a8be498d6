// Runs example/main.lua as the Corona host would, under Robolectric, whose speech recognizer plays
// the speaker: `mvn -B test -Dtest=VoiceToTextExample`.
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaRuntime;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * Robolectric supplies the Android framework and the speech recognizer whose callbacks stand in
 * for someone speaking.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceToTextExample {
	@Test
	public void run() {
		// The activity is built and set up before the runtime because the runtime's constructor
		// stores it as the environment's activity, which is where plugins get their application
		// context.
		CoronaRuntime runtime = new CoronaRuntime(Robolectric.buildActivity(CoronaActivity.class).setup().get());
		runtime.run("example/main.lua");

		// This picks up the most recently created recognizer, so it must run after main.lua. The
		// triggers then reach whatever listener the plugin gave that recognizer.
		ShadowSpeechRecognizer speaker = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		speaker.triggerOnReadyForSpeech(new Bundle());
		speaker.triggerOnPartialResults(said("turn on"));
		speaker.triggerOnResults(said("turn on the lights"));
		speaker.triggerOnEndOfSpeech();
		// Tasks sent through the runtime task dispatcher wait on the main looper until it is idled
		// here. This must therefore come before exit, or the queued events never reach Lua.
		shadowOf(Looper.getMainLooper()).idle();
		runtime.exit();
	}

	private static Bundle said(String words) {
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
		return results;
	}
}
