/**
 * Holds three int values; the RaceScreen argument is not stored.
 */
final class Triple {

  int first;
  int second;
  int third;

  Triple(RaceScreen raceScreen, int a, int b, int c) {
    first = a;
    second = b;
    third = c;
  }
}
