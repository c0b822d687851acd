package gr.belbefen.commons.util.datarepository;

/**
 * Parent contract of the data-repository clients; its operations are declared by the sub-interfaces.
 */
public interface DataRepository {
}
