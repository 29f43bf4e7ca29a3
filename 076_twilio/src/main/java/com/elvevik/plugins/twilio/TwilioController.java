/*
 * Returns the TwiML voice script for authentication calls placed by TwilioPhoneProvider. When the
 * call connects, Twilio posts to startAuthentication/{uuid}, and the handler reads the greeting,
 * code message and hangup text cached under that uuid. It returns XML that speaks these with
 * pauses and then gathers one digit. The gather's action posts to repeatAuthentication/{uuid},
 * which replays the message and hangup text and gathers again, so each keypress repeats the code.
 * Both endpoints rely on cache entries written before the call was created.
 */
package com.elvevik.plugins.twilio;

import com.elvevik.api.cache.CacheService;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.servlet.Request;
import com.elvevik.utils.Utils;
import com.twilio.twiml.TwiMLException;
import com.twilio.twiml.VoiceResponse;
import com.twilio.twiml.voice.Gather;
import com.twilio.twiml.voice.Pause;
import com.twilio.twiml.voice.Say;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Extension
@Controller
public class TwilioController implements PluginController {

    @Autowired
    private CacheService cacheService;

    /**
     * First script of a call; the uuid in the path is the key TwilioPhoneProvider used for its
     * cache entries.
     */
    @RequestMapping(value="/app/api/twilio/startAuthentication/{uuid}", method=RequestMethod.POST)
    public void doStart(HttpServletRequest request,
                        HttpServletResponse response,
                        @PathVariable String uuid) throws IOException {

        // The three caches are opened by name only; the 15-minute expiry is set when
        // TwilioPhoneProvider first creates them.
        var message = cacheService.getCacheOrCreate(TwilioPhoneProvider.PHONE_AUTHENTICATION_MESSAGES, String.class, String.class).get(uuid);
        var hello = cacheService.getCacheOrCreate(TwilioPhoneProvider.PHONE_AUTHENTICATION_HELLO, String.class, String.class).get(uuid);
        var hangup = cacheService.getCacheOrCreate(TwilioPhoneProvider.PHONE_AUTHENTICATION_HANGUP, String.class, String.class).get(uuid);

        try {

            // The script is a 1 s pause, the greeting, 1 s, the code message, 1 s, the hangup
            // text, then a one-digit gather whose URL is built from the base of this request's
            // URL, so Twilio posts back to the same host.
            var twiml = new VoiceResponse.Builder()
                    .pause(new Pause.Builder().length(1).build())
                    .say(new Say.Builder(hello).voice(Say.Voice.POLLY_MATTHEW).build())
                    .pause(new Pause.Builder().length(1).build())
                    .say(new Say.Builder(message).voice(Say.Voice.POLLY_MATTHEW).build())
                    .pause(new Pause.Builder().length(1).build())
                    .say(new Say.Builder(hangup).voice(Say.Voice.POLLY_MATTHEW).build())
                    .gather(new Gather.Builder().action(new URI(Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/api/twilio/repeatAuthentication/" + uuid)).numDigits(1).build())
                    .build()
                    .toXml();

            // Twilio reads the reply as TwiML, so it must be sent as XML.
            response.setContentType("text/xml");
            response.getWriter().write(twiml);
        } catch(TwiMLException | URISyntaxException e) {
            // Checked TwiML and URI errors become unchecked so the handler keeps its
            // IOException-only signature.
            throw new RuntimeException(e);
        }
    }

    /**
     * Replay handler hit by any digit the caller presses; it skips the greeting and leaves a
     * longer 2 s pause between message and hangup text.
     */
    @RequestMapping(value="/app/api/twilio/repeatAuthentication/{uuid}", method=RequestMethod.POST)
    public void doPost(HttpServletRequest request,
                               HttpServletResponse response,
                               @PathVariable String uuid) throws IOException {

            try {
                var message = cacheService.getCacheOrCreate(TwilioPhoneProvider.PHONE_AUTHENTICATION_MESSAGES, String.class, String.class).get(uuid);
                var hangup = cacheService.getCacheOrCreate(TwilioPhoneProvider.PHONE_AUTHENTICATION_HANGUP, String.class, String.class).get(uuid);

                // The gather points back to this same endpoint, so the caller can repeat the code
                // as often as the cache entries last.
                var twiml = new VoiceResponse.Builder()
                        .say(new Say.Builder(message).voice(Say.Voice.POLLY_MATTHEW).build())
                        .pause(new Pause.Builder().length(2).build())
                        .say(new Say.Builder(hangup).voice(Say.Voice.POLLY_MATTHEW).build())
                        .gather(new Gather.Builder().action(new URI(Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/api/twilio/repeatAuthentication/" + uuid)).numDigits(1).build())
                        .build()
                        .toXml();

                response.setContentType("text/xml");
                response.getWriter().write(twiml);

            } catch(TwiMLException | URISyntaxException e) {
                throw new RuntimeException(e);
            }
    }
}
