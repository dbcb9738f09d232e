package torvania;

/**
 * The defonce of the protocol CatalogService: binds the protocol Var to {} when it has no root yet.
 */
public final class update$fn__8997 extends update$fn__8864 {
protected String protocol() {
	return "CatalogService";
}
}
