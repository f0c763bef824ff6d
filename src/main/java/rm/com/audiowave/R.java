package rm.com.audiowave;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int minChunkHeight = 0x7f040320;
        public static final int chunkSpacing = 0x7f0400f9;
        public static final int chunkWidth = 0x7f0400fa;
        public static final int chunkHeight = 0x7f0400f7;
        public static final int progress = 0x7f040390;
        public static final int chunkRadius = 0x7f0400f8;
        public static final int waveColor = 0x7f0404b2;
        public static final int animateExpansion = 0x7f04003c;

        private attr() {
        }
    }

    public static final class styleable {
        public static final int AudioWaveView_minChunkHeight = 5;
        public static final int AudioWaveView_chunkSpacing = 3;
        public static final int AudioWaveView_chunkWidth = 4;
        public static final int AudioWaveView_chunkHeight = 1;
        public static final int AudioWaveView_progress = 6;
        public static final int AudioWaveView_chunkRadius = 2;
        public static final int AudioWaveView_waveColor = 7;
        public static final int AudioWaveView_animateExpansion = 0;
        public static final int[] AudioWaveView = new int[]{0x7f04003c, 0x7f0400f7, 0x7f0400f8, 0x7f0400f9, 0x7f0400fa, 0x7f040320, 0x7f040390, 0x7f0404b2};

        private styleable() {
        }
    }
}
