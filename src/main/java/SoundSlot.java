/**
 * Holds three int fields; its constructor ignores the RaceScreen it receives.
 */
final class SoundSlot
{
	int startPos;
	int length;
	int priority;
	
	SoundSlot(RaceScreen raceScreen)
	{
	}
}
