/*
 * Quantizes an ARGB image toward a requested color count with an octree, then rewrites the image
 * in place. A first pass sends each opaque pixel down the tree, adding level weights to each
 * node's error and color sums to the deepest node reached. Nodes with the lowest error are then
 * folded into their parents until the count of nodes holding pixels fits. Their rounded mean
 * colors form the palette, and a second pass maps each opaque pixel to the nearest entry under its
 * deepest node's parent, using the static metric set at the start.
 */
package paradise.dither;

public final class ColorSelector {
    /**
     * Level i adds 2^(10−i) per pixel to a node's error, from 512 at level 1 down to 4 at level 8,
     * so deep nodes are the cheapest to merge.
     */
    private static int weightShift = 10;

    public static int[] quantize(int[] pixels, int colors, DistanceSettings metric) {
        // findNearest reads this static during the mapping pass, so it must be set before any
        // lookup; the one field serves every caller of this class.
        distanceMetric = new DistanceCalculator(metric);
        Octree tree = new Octree(pixels, colors);
        int k = tree.pixels.length;
        // Pixels are visited from last to first; fully transparent ones add nothing to the tree
        // and are left untouched in the mapping pass.
        while (k-- > 0) {
            int argb = tree.pixels[k];
            int alpha = argb >>> 24;
            int r = argb >> 16 & 0xFF;
            int g = argb >> 8 & 0xFF;
            int b = argb & 0xFF;
            if (alpha != 0) {
                // keeps the tree bounded by dropping the deepest level when it grows too large
                if (tree.nodeCount > 266817) {
                    tree.root.prune();
                    // prune detached every node at the current depth into its parent, so the depth
                    // drops by one to match.
                    --tree.depth;
                }
                Octree.OctreeNode node = tree.root;
                for (int level = 1; level <= tree.depth; ++level) {
                    // One bit per channel above the node's center: bit 0 red, bit 1 green, bit 2
                    // blue. At the root (128,128,128), color (200,50,128) gives index 1, since 128
                    // is not above 128.
                    int index = (r > node.centerR ? 1 : 0) | (g > node.centerG ? 1 : 0) << 1 | (b > node.centerB ? 1 : 0) << 2;
                    if (node.children[index] == null) {
                        // The new node links itself into node.children and updates the tree's node
                        // and leaf counts.
                        new Octree.OctreeNode(node, index, level);
                    }
                    node = node.children[index];
                    // Every node on the path gains its level's weight, so a node's error equals
                    // the pixels that passed through it times that weight.
                    node.error += levelWeights[level];
                }
                // Only the deepest node reached holds the count and color sums.
                ++node.pixelCount;
                // Sums are long, as 255 times the count passes 2^31 at about 8.4 million pixels.
                node.sumR += r;
                node.sumG += g;
                node.sumB += b;
            }
        }
        // merges the lowest-error nodes until the palette fits
        long threshold = 1;
        // Each round rebuilds leafCount as the surviving nodes that hold pixels, and the smallest
        // surviving error becomes the next threshold. The first round, at threshold 1, merges
        // nothing, because every created node's error is at least 4; each later round merges all
        // nodes tied at the lowest error.
        while (tree.leafCount > tree.maxColors) {
            tree.leafCount = 0;
            threshold = tree.root.minError(threshold, Long.MAX_VALUE);
        }
        // leafCount is reset here and reused by buildPalette as the next free palette slot.
        tree.palette = new int[tree.leafCount];
        tree.leafCount = 0;
        tree.root.buildPalette();
        Octree.OctreeMatch octreeMatch = new Octree.OctreeMatch();
        for (k = tree.pixels.length; k-- > 0; ) {
            int argb = tree.pixels[k];
            if (argb >>> 24 == 0) {
                continue;
            }
            int r = argb >> 16 & 0xFF;
            int g = argb >> 8 & 0xFF;
            int b = argb & 0xFF;
            // Descends along existing children to the deepest node on this pixel's path; the
            // search then covers that node's parent's whole subtree. The root is its own parent,
            // so a walk that stops at the root still works.
            Octree.OctreeNode node = tree.root;
            while (true) {
                int index = (r > node.centerR ? 1 : 0) | (g > node.centerG ? 1 : 0) << 1 | (b > node.centerB ? 1 : 0) << 2;
                if (node.children[index] == null) {
                    break;
                }
                node = node.children[index];
            }
            // Resets the shared match so the first palette color compared replaces the start
            // value.
            octreeMatch.distance = 2147483647F;
            node.parent.findNearest(argb, octreeMatch);
            // tree.pixels is the caller's array, so the input image is overwritten with palette
            // colors.
            tree.pixels[k] = tree.palette[octreeMatch.index];
        }
        return tree.palette;
    }

    static final class Octree {
        int[] pixels;
        int maxColors;
        int[] palette;
        Octree.OctreeNode root;
        int depth;
        int leafCount;
        int nodeCount;

        Octree(int[] pixels, int maxColors) {
            this.pixels = pixels;
            this.maxColors = maxColors;
            int depth;
            int remaining = maxColors;
            // one level per factor of four in the requested color count
            for (depth = 1; remaining != 0; ++depth) {
                remaining /= 4;
            }
            // With 256 colors the loop ends at 6, reduced to 5; 16 colors give 3; 0 colors leave
            // 1, raised to 2. The result is then held between 2 and maxDepth.
            if (depth > 1) {
                --depth;
            }
            if (depth > ColorSelector.maxDepth) {
                depth = ColorSelector.maxDepth;
            } else if (depth < 2) {
                depth = 2;
            }
            this.depth = depth;
            this.root = new Octree.OctreeNode(this);
        }

        /**
         * Mutable best-so-far for findNearest, reused across all pixels of one quantize call.
         */
        static final class OctreeMatch {
            float distance;
            int index;
        }

        static final class OctreeNode {
            private Octree tree;
            Octree.OctreeNode parent;
            Octree.OctreeNode[] children;
            private int childCount;
            private int childIndex;
            private int level;
            int centerR;
            int centerG;
            int centerB;
            /**
             * Only the root starts at Long.MAX_VALUE, so no finite threshold merges it.
             */
            long error;
            int pixelCount;
            long sumR;
            long sumG;
            long sumB;
            private int paletteIndex;

            /**
             * The root is its own parent, sits at level 0 and is centered at 128 on each channel.
             */
            OctreeNode(Octree tree) {
                this.tree = tree;
                this.parent = this;
                this.children = new Octree.OctreeNode[8];
                this.childIndex = 0;
                this.level = 0;
                this.error = Long.MAX_VALUE;
                this.centerR = 128;
                this.centerG = 128;
                this.centerB = 128;
            }

            OctreeNode(Octree.OctreeNode parent, int childIndex, int level) {
                this.tree = parent.tree;
                this.parent = parent;
                this.children = new Octree.OctreeNode[8];
                this.childIndex = childIndex;
                this.level = level;
                ++this.tree.nodeCount;
                if (level == this.tree.depth) {
                    ++this.tree.leafCount;
                }
                parent.childCount++;
                parent.children[childIndex] = this;
                // Half the parent's cell width, 2^(7−level) with maxDepth 8: level 1 centers are
                // 64 or 192, level 7 moves by 1, and level 8 keeps its parent's center.
                int half = ColorSelector.maxDepth - level;
                half = 1 << half;
                half >>= 1;
                this.centerR = parent.centerR + ((childIndex & 1) > 0 ? half : -half);
                this.centerG = parent.centerG + ((childIndex & 2) > 0 ? half : -half);
                this.centerB = parent.centerB + ((childIndex & 4) > 0 ? half : -half);
            }

            /**
             * Moves this node's count and sums into its parent and unlinks it. Error is not moved,
             * since the parent's error already counts the same pixels; nodeCount drops while
             * leafCount is left alone.
             */
            private void detach() {
                this.parent.childCount--;
                this.parent.pixelCount += this.pixelCount;
                this.parent.sumR += this.sumR;
                this.parent.sumG += this.sumG;
                this.parent.sumB += this.sumB;
                this.parent.children[this.childIndex] = null;
                --this.tree.nodeCount;
                this.tree = null;
                this.parent = null;
            }

            /**
             * Post-order, so children go first; the loop checks all eight slots even while detach
             * lowers childCount.
             */
            final void prune() {
                if (this.childCount != 0) {
                    for (int i = 0; i < 8; ++i) {
                        if (this.children[i] != null) {
                            this.children[i].prune();
                        }
                    }
                }
                if (this.level == this.tree.depth) {
                    this.detach();
                }
            }

            /**
             * Post-order, so a node sees its children's merged counts before deciding. A node at
             * or below threshold detaches into its parent; a survivor that holds pixels adds one
             * to leafCount, and the smallest survivor error is carried through and returned.
             */
            final long minError(long threshold, long smallestError) {
                if (this.childCount != 0) {
                    for (int i = 0; i < 8; ++i) {
                        if (this.children[i] != null) {
                            smallestError = this.children[i].minError(threshold, smallestError);
                        }
                    }
                }
                if (this.error <= threshold) {
                    this.detach();
                } else {
                    if (this.pixelCount != 0) {
                        ++this.tree.leafCount;
                    }
                    if (this.error < smallestError) {
                        smallestError = this.error;
                    }
                }
                return smallestError;
            }

            /**
             * Post-order walk that gives each node holding pixels the next palette slot, stored as
             * an opaque color of its mean channels.
             */
            final void buildPalette() {
                if (this.childCount != 0) {
                    for (int i = 0; i < 8; ++i) {
                        if (this.children[i] != null) {
                            this.children[i].buildPalette();
                        }
                    }
                }
                if (this.pixelCount != 0) {
                    // Adding half the count rounds to nearest: a sum of 5 over 2 pixels gives
                    // (5+1)/2 = 3.
                    int red = (int) ((this.sumR + (this.pixelCount >> 1)) / this.pixelCount);
                    int green = (int) ((this.sumG + (this.pixelCount >> 1)) / this.pixelCount);
                    int blue = (int) ((this.sumB + (this.pixelCount >> 1)) / this.pixelCount);
                    int pal = 255 << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255;
                    this.tree.palette[this.tree.leafCount] = pal;
                    this.paletteIndex = this.tree.leafCount++;
                }
            }

            /**
             * Checks every node holding pixels in this subtree; a color replaces the match only if
             * strictly closer, so ties keep the first one found. Distances are narrowed to float.
             */
            final void findNearest(int argb, Octree.OctreeMatch match) {
                if (this.childCount != 0) {
                    for (int i = 0; i < 8; ++i) {
                        if (this.children[i] != null) {
                            this.children[i].findNearest(argb, match);
                        }
                    }
                }
                if (this.pixelCount != 0) {
                    int paletteColor = this.tree.palette[this.paletteIndex];
                    float distance = (float) ColorSelector.distanceMetric.distance(paletteColor, argb, match.distance);
                    if (distance < match.distance) {
                        match.distance = distance;
                        match.index = this.paletteIndex;
                    }
                }
            }

            /**
             * Gives, for example, "root 0 [128,128,128]" or "node 1 [192,64,64]".
             */
            @Override
            public final String toString() {
                StringBuffer buffer = new StringBuffer();
                if (this.parent == this) {
                    buffer.append("root");
                } else {
                    buffer.append("node");
                }
                buffer.append(' ');
                buffer.append(this.level);
                buffer.append(" [");
                buffer.append(this.centerR);
                buffer.append(',');
                buffer.append(this.centerG);
                buffer.append(',');
                buffer.append(this.centerB);
                buffer.append(']');
                return new String(buffer);
            }
        }
    }

    /**
     * Caps the tree depth and sets the center offsets; levelWeights has 9 slots, covering levels 0
     * through 8.
     */
    public static int maxDepth = 8;
    static int[] levelWeights = new int[8 + 1];
    static DistanceCalculator distanceMetric;

    static {
        for (int i = 0; i < maxDepth + 1; i++) {
            // Static fields initialize in text order, so weightShift (10) and maxDepth (8) are
            // already set when this loop runs.
            levelWeights[i] = 1 << weightShift - i;
        }
        distanceMetric = new DistanceCalculator();
    }
}
