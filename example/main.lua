-- An app's main.lua that turns speech into text with the plugin.
local voiceToText = require "plugin.voiceToText"

local function onVoiceToText( event )
	print( event.name, "response: " .. tostring( event.response ), "speech: " .. tostring( event.speech ), "error: " .. tostring( event.error ) )
end

voiceToText.init( onVoiceToText )
-- US English, music muted while recording, input complete after 2 seconds of silence
voiceToText.startRecording( "en-US", true, 2000 )
print( "isRecording", voiceToText.isRecording() )
