/*
 * Base for one widget's layout solve along a single axis, holding start and end dependency nodes,
 * a dimension dependency and the sizing mode. connect and connectWithDimension record each edge in
 * both directions, so a node knows its targets and a target knows whom to notify. getTargetNode
 * and getTargetNodeForOrientation map an anchor to a node on the widget it points at.
 * applyConstraint waits until both target nodes are resolved, derives the dimension when sizing is
 * MATCH_CONSTRAINT, then places start and end using the bias. Subclasses supply clear, apply,
 * applyToWidget and wrap support.
 */
package unnamed;

public abstract class WidgetRun implements Dependency {

    public ChainRun chain;

    /**
     * Only MATCH_CONSTRAINT makes applyConstraint derive the size. Any other behaviour leaves the
     * dimension as it is.
     */
    public ConstraintWidget.DimensionBehaviour dimensionBehaviour;

    /**
     * Read by applyConstraint as 0 spread, 1 wrap, 2 percent or 3 ratio, and by ratio handling on
     * both axes of the widget.
     */
    public int matchConstraintMode;

    /**
     * Size along this run's axis. applyConstraint resolves it, and connectWithDimension adds it to
     * a node's targets.
     */
    public DimensionDependency dimension = new DimensionDependency(this);

    public int offset = 0;

    public ConstraintWidget widget;

    public boolean resolved = false;

    /**
     * dependency nodes representing the start and end of a widget or chain vertically and
     * horizontally.
     */
    public DependencyNode start = new DependencyNode(this);
    public DependencyNode end = new DependencyNode(this);

    public Alignment alignment = Alignment.NONE;

    /**
     * Empty here, so a resolved dependency triggers nothing for this run unless a subclass
     * overrides it.
     */
    @Override
    public void update(Dependency dependency) {}

    public abstract void clear();

    public abstract boolean supportsWrapComputation();

    public abstract void applyToWidget();

    public abstract void apply();

    public enum Alignment {
        NONE,
        START,
        END,
        CENTER,
    }

    public WidgetRun(ConstraintWidget widget) {
        this.widget = widget;
    }

    /**
     * start gets end as a target with a fixed margin, and end lists start as a dependent so that
     * it can notify start once resolved.
     */
    public final void connect(DependencyNode start, DependencyNode end, int margin) {
        // two directional dependency - both nodes become part of the constraint
        start.targets.add(end);
        start.margin = margin;
        end.dependents.add(start);
    }

    /**
     * start gets node and this run's own dimension as targets and keeps marginDependency and
     * marginValue. node and marginDependency both list start as a dependent.
     */
    public final void connectWithDimension(
            DependencyNode start,
            DependencyNode node,
            int marginValue,
            DimensionDependency marginDependency) {
        // three directional dependency - all three nodes become part of the constraint
        start.targets.add(node);
        start.targets.add(this.dimension);
        start.marginDependency = marginDependency;
        start.marginValue = marginValue;
        node.dependents.add(start);
        marginDependency.dependents.add(start);
    }

    /**
     * Applies the widget's min and max for the orientation, where 0 is horizontal and anything
     * else vertical. A max of 0 or less means no upper limit. For example, min 80, max 0 and size
     * 50 give 80, while min 0, max 100 and size 150 give 100. Because the min is applied first, a
     * positive max below the min wins.
     */
    public final int clampDimension(int size, int orientation) {
        int wrapDimension = size;
        if (orientation == 0) {
            // horizontal
            int maxDimension = this.widget.maxWidth;
            int minDimension = this.widget.minWidth;
            wrapDimension = Math.max(minDimension, wrapDimension);
            if (maxDimension > 0) wrapDimension = Math.min(maxDimension, wrapDimension);
            if (wrapDimension != size) size = wrapDimension;
        } else {
            // vertical
            int maxDimension = this.widget.maxHeight;
            int minDimension = this.widget.minHeight;
            wrapDimension = Math.max(minDimension, wrapDimension);
            if (maxDimension > 0) wrapDimension = Math.min(maxDimension, wrapDimension);
            if (wrapDimension != size) size = wrapDimension;
        }
        return size;
    }

    /**
     * Left and right map to the target widget's horizontal start and end, top and bottom to its
     * vertical start and end, and baseline to its vertical baseline. It returns null when the
     * anchor has no target or its type matches none of these cases.
     */
    public final DependencyNode getTargetNode(ConstraintAnchor anchor) {
        ConstraintAnchor target = anchor.target;
        if (target == null) {
            return null;
        }
        DependencyNode node = null;
        ConstraintWidget targetWidget = target.owner;
        switch (target.type) {
            case LEFT:
                node = targetWidget.horizontalRun.start;
                break;
            case RIGHT:
                node = targetWidget.horizontalRun.end;
                break;
            case TOP:
                node = targetWidget.verticalRun.start;
                break;
            case BOTTOM:
                node = targetWidget.verticalRun.end;
                break;
            case BASELINE:
                node = targetWidget.verticalRun.baseline;
                break;
        }
        return node;
    }

    /**
     * The run is chosen by orientation instead of by anchor type, so a LEFT anchor with
     * orientation 1 yields the target's vertical start. Baseline and other types give null.
     */
    public final DependencyNode getTargetNodeForOrientation(ConstraintAnchor anchor, int orientation) {
        ConstraintAnchor target = anchor.target;
        if (target == null) {
            return null;
        }
        DependencyNode node = null;
        ConstraintWidget targetWidget = target.owner;
        WidgetRun targetRun;
        if (orientation == 0) {
            targetRun = targetWidget.horizontalRun;
        } else {
            targetRun = targetWidget.verticalRun;
        }
        switch (target.type) {
            case LEFT:
            case TOP:
                node = targetRun.start;
                break;
            case RIGHT:
            case BOTTOM:
                node = targetRun.end;
                break;
        }
        return node;
    }

    /**
     * Returns 0 until the dimension is resolved.
     */
    public long getResolvedDimension() {
        return dimension.resolved ? dimension.value : 0;
    }

    /**
     * Does nothing until both target nodes are resolved. The offsets are the target positions
     * moved inward by the anchor margins, and size is the space between them. For example, targets
     * at 0 and 200 with margins 10 and 20 give offsets 10 and 180, so the size is 170.
     */
    public void applyConstraint(
            ConstraintAnchor anchor1, ConstraintAnchor anchor2, int orientation) {
        DependencyNode startTarget = getTargetNode(anchor1);
        DependencyNode endTarget = getTargetNode(anchor2);
        if (startTarget.resolved && endTarget.resolved) {
            int startOffset = startTarget.value + anchor1.getMargin();
            int endOffset = endTarget.value - anchor2.getMargin();
            int size = endOffset - startOffset;
            // Only an unresolved MATCH_CONSTRAINT dimension is computed here. Otherwise
            // positioning below runs only if the dimension was already resolved.
            if (!dimension.resolved
                    && dimensionBehaviour == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                switch (matchConstraintMode) {
                    case 0: // spread
                        {
                            // Spread takes the whole space between the offsets, limited by min and
                            // max.
                            dimension.resolve(clampDimension(size, orientation));
                            break;
                        }
                    case 2: // percent of another widget
                        {
                            // Percent needs the referenced widget's size on the same axis. For
                            // example, 200 with a percent of 0.25 gives (int)(50 + 0.5) = 50. With
                            // no percent target, or one not yet resolved, the dimension stays
                            // unresolved.
                            ConstraintWidget percentWidget = widget.percentTarget;
                            if (percentWidget != null) {
                                WidgetRun run =
                                        (orientation == 0)
                                                ? percentWidget.horizontalRun
                                                : percentWidget.verticalRun;

                                if (run.dimension.resolved) {
                                    float percent =
                                            (orientation == 0)
                                                    ? widget.horizontalPercent
                                                    : widget.verticalPercent;

                                    dimension.resolve(
                                            clampDimension(
                                                    (int) ((run.dimension.value * percent) + 0.5f),
                                                    orientation));
                                }
                            }
                            break;
                        }
                    case 3: // ratio
                        {
                            // When both axes use ratio mode, neither size can come from the other
                            // here, so nothing is resolved.
                            if (widget.horizontalRun.dimensionBehaviour
                                            != ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT
                                    || widget.horizontalRun.matchConstraintMode != 3
                                    || widget.verticalRun.dimensionBehaviour
                                            != ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT
                                    || widget.verticalRun.matchConstraintMode != 3) {

                                // the size follows the other orientation's dimension
                                WidgetRun run =
                                        (orientation == 0)
                                                ? widget.verticalRun
                                                : widget.horizontalRun;

                                if (run.dimension.resolved) {
                                    float dimensionRatio = widget.dimensionRatio;
                                    // The vertical size is the other size divided by the ratio,
                                    // and the horizontal size is the ratio times it. With ratio 2,
                                    // height 50 gives width 100 and width 100 gives height 50.
                                    // Adding 0.5 before truncating rounds to the nearest integer.
                                    dimension.resolve(
                                            (orientation == 1)
                                                    ? (int) ((run.dimension.value / dimensionRatio)
                                                            + 0.5f)
                                                    : (int) ((dimensionRatio * run.dimension.value)
                                                            + 0.5f));
                                }
                            }

                            break;
                        }
                    case 1: // wrap
                        {
                            // Wrap uses the clamped measured size but never exceeds the available
                            // space, so a wrap value of 300 with a size of 170 gives 170.
                            dimension.resolve(
                                    Math.min(clampDimension(dimension.wrapValue, orientation), size));
                            break;
                        }
                }
            }
            if (dimension.resolved) {
                // When the size fills the space exactly, start and end take the offsets directly.
                if (dimension.value == size) {
                    start.resolve(startOffset);
                    end.resolve(endOffset);
                } else {
                    // The leftover space is split by the bias. With offsets 0 and 100, dimension
                    // 40 and bias 0.3, start is (int)(0.5 + 60 * 0.3) = 18 and end is 58.
                    float bias =
                            (orientation == 0)
                                    ? widget.horizontalBias
                                    : widget.verticalBias;
                    // When both anchors point at the same node, the margins are dropped and the
                    // run is centered on it. A node at 100 with dimension 40 gives start 80 and
                    // end 120.
                    if (startTarget == endTarget) {
                        startOffset = startTarget.value;
                        endOffset = endTarget.value;
                        bias = 0.5f;
                    }
                    start.resolve((int) (startOffset + 0.5f + ((endOffset - startOffset - dimension.value) * bias)));
                    end.resolve(start.value + dimension.value);
                }
            }
        }
    }
}
