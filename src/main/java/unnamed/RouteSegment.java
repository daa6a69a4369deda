package unnamed;

/**
 * One segment of a map route. MapsActivity only keeps a list of them and clears it before each load.
 */
public class RouteSegment {
}
