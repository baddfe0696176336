package casa.JION.space;

/**
 * The interface describing the functionality available for interacting 
 * with a JavaSpace (such as writing, reading, taking, etc. messages 
 * into the space).
 */
public interface tets extends net.jini.space.JavaSpace {


}
