// Stand-in for androidx.media3 (not served here): the order in which shuffle plays the queue.
package androidx.media3.exoplayer.source;

import androidx.media3.common.C;

import java.util.Random;

/**
 * Declares no cloneAndClear, unlike the Media3 interface, so an order here can only be emptied
 * through cloneAndRemove over the whole range.
 */
public interface ShuffleOrder {
    int getLength();
    /** Queue index played after index in shuffle order, or C.INDEX_UNSET after the last. */
    int getNextIndex(int index);
    int getPreviousIndex(int index);
    int getFirstIndex();
    int getLastIndex();
    /** Same order with count new indices starting at insertionIndex placed at random. */
    ShuffleOrder cloneAndInsert(int insertionIndex, int insertionCount);
    /** Same order without the indices fromIndex (inclusive) to toIndex (exclusive). */
    ShuffleOrder cloneAndRemove(int fromIndex, int toIndex);

    final class DefaultShuffleOrder implements ShuffleOrder {
        private final Random random;
        private final int[] shuffled;
        private final int[] positions;

        /** Uses exactly the given order, a permutation of 0..length-1. */
        public DefaultShuffleOrder(int[] shuffledIndices, long randomSeed) {
            this(shuffledIndices.clone(), new Random(randomSeed));
        }

        /** A random order of length indices. */
        public DefaultShuffleOrder(int length, long randomSeed) {
            this(randomOrder(length, new Random(randomSeed)), new Random(randomSeed));
        }

        private DefaultShuffleOrder(int[] shuffled, Random random) {
            this.shuffled = shuffled;
            this.random = random;
            positions = new int[shuffled.length];
            for (int i = 0; i < shuffled.length; i++) {
                if (shuffled[i] < 0 || shuffled[i] >= shuffled.length) {
                    throw new IllegalArgumentException("Not a permutation");
                }
                positions[shuffled[i]] = i;
            }
        }

        private static int[] randomOrder(int length, Random random) {
            int[] order = new int[length];
            for (int i = 0; i < length; i++) {
                int swap = random.nextInt(i + 1);
                order[i] = order[swap];
                order[swap] = i;
            }
            return order;
        }

        @Override public int getLength() { return shuffled.length; }

        @Override public int getNextIndex(int index) {
            int position = positions[index] + 1;
            return position < shuffled.length ? shuffled[position] : C.INDEX_UNSET;
        }

        @Override public int getPreviousIndex(int index) {
            int position = positions[index] - 1;
            return position >= 0 ? shuffled[position] : C.INDEX_UNSET;
        }

        @Override public int getFirstIndex() { return shuffled.length > 0 ? shuffled[0] : C.INDEX_UNSET; }

        @Override public int getLastIndex() {
            return shuffled.length > 0 ? shuffled[shuffled.length - 1] : C.INDEX_UNSET;
        }

        @Override
        public ShuffleOrder cloneAndInsert(int insertionIndex, int insertionCount) {
            int[] order = new int[shuffled.length + insertionCount];
            int length = 0;
            for (int index : shuffled) order[length++] = index >= insertionIndex ? index + insertionCount : index;
            for (int i = 0; i < insertionCount; i++) {
                int at = random.nextInt(length + 1);
                System.arraycopy(order, at, order, at + 1, length - at);
                order[at] = insertionIndex + i;
                length++;
            }
            return new DefaultShuffleOrder(order, new Random(random.nextLong()));
        }

        @Override
        public ShuffleOrder cloneAndRemove(int fromIndex, int toIndex) {
            int removed = toIndex - fromIndex;
            int[] order = new int[shuffled.length - removed];
            int length = 0;
            for (int index : shuffled) {
                if (index >= fromIndex && index < toIndex) continue;
                order[length++] = index >= toIndex ? index - removed : index;
            }
            return new DefaultShuffleOrder(order, new Random(random.nextLong()));
        }
    }
}
