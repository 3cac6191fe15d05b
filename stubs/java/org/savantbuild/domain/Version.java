/*
 * Stand-in for the maker's own version library, which is not fetched: only the members this
 * project calls. Parses "1.2.3" and pre-releases such as "1.2.3-RC.1".
 */
package org.savantbuild.domain;

public class Version implements Comparable<Version> {
  private final int[] numbers = new int[3];

  private final String preRelease;

  public Version(String version) {
    String[] parts = version.trim().split("-", 2);
    String[] numbers = parts[0].split("\\.");
    if (numbers.length > 3) {
      throw new IllegalArgumentException("Invalid version [" + version + "]");
    }

    for (int i = 0; i < numbers.length; i++) {
      this.numbers[i] = Integer.parseInt(numbers[i]);
    }

    preRelease = parts.length > 1 ? parts[1] : null;
  }

  @Override
  public int compareTo(Version other) {
    for (int i = 0; i < 3; i++) {
      if (numbers[i] != other.numbers[i]) {
        return Integer.compare(numbers[i], other.numbers[i]);
      }
    }

    // A pre-release comes before its release.
    if (preRelease == null || other.preRelease == null) {
      return preRelease == null ? (other.preRelease == null ? 0 : 1) : -1;
    }

    return comparePreRelease(preRelease.split("\\."), other.preRelease.split("\\."));
  }

  public boolean isPreRelease() {
    return preRelease != null;
  }

  @Override
  public String toString() {
    return numbers[0] + "." + numbers[1] + "." + numbers[2] + (preRelease != null ? "-" + preRelease : "");
  }

  private static int comparePreRelease(String[] mine, String[] theirs) {
    for (int i = 0; i < Math.min(mine.length, theirs.length); i++) {
      boolean numeric = mine[i].matches("\\d+") && theirs[i].matches("\\d+");
      int result = numeric ? Integer.compare(Integer.parseInt(mine[i]), Integer.parseInt(theirs[i])) : mine[i].compareTo(theirs[i]);
      if (result != 0) {
        return result;
      }
    }

    return Integer.compare(mine.length, theirs.length);
  }
}
