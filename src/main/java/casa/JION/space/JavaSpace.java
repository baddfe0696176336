package casa.JION.space;

import casa.JION.configuration.Configuration;
import casa.JION.event.Listeners;
import casa.JION.event.MyRemoteEventListener;
import casa.JION.event.RemoteEvent;
import casa.JION.lease.Lease;
import casa.JION.logger.Logging;
import casa.JION.logger.LoggingSingleton;
import casa.JION.notify.Notify;
import casa.JION.notify.NotifyListener;
import casa.JION.utile.DodwanSingleton;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.docware.Payload;
import casa.dodwan.docware.PayloadBufferizer;
import casa.dodwan.message.Message;
import casa.dodwan.run.Dodwan;
import casa.dodwan.util.FileBasedRepository;
import casa.dodwan.util.Processor;
import casa.dodwan.util.StringGenerator;
import casa.dodwan.util.SystemEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Future;
import java.util.logging.Level;

import net.jini.core.entry.Entry;
import net.jini.core.entry.UnusableEntryException;
import net.jini.core.event.EventRegistration;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.transaction.Transaction;
import net.jini.core.transaction.TransactionException;

/**
 * This class implements the {@code JavaSpace} interface of JINI; transactions are not supported.
 * 
 *@see net.jini.space.JavaSpace
 */

public class JavaSpace implements net.jini.space.JavaSpace {
	
	public Dodwan dodwan = null;
	protected static Object mutualExlusion = new Object();
	private static Logging logger= LoggingSingleton.getInstance();
/** The lock of the answer that a future read or take waits for */	
	protected static Object lock = new Object();
	
	protected static Object lock2 = new Object();
/** Held while a blocking read or take, its helper thread joined, collects its answer */	
	protected static Object lock3 = new Object();
/** Used to store the address fof the entity from which a message will be asked */	
	private String takeFrom = null;
	/**
	 * Set only by takef; makes read prefix its request id with FORTAKE.
	 */
	private boolean tag = false;
	/**
	 * Deadline in epoch ms for the follow-up take ask sent by takeAutoFromListener.
	 */
	private Long TakeLimit = null;
	private Future <Entry> TakeFutureMessage = null; 
	/**
	 * Static, so shared by all instances; true only for the span of readf or takef.
	 */
	private static boolean futureEnabled = false;
	private Future <Entry> futureMessage = null;
/** In this HashMap, we put all the listeners of notify operation */	
	public static HashMap<String, RemoteEventListener> listeners = null;
/** In this map, we put the locks used to wait for the answer of every pending request, keyed by request id */	
	protected static Map<String,Object> locks = null;
/** The path of the JION super directory */	
	public static File jionFile = new File(Configuration.getSuperDir());
/** A FileBasedRepository object that takes as input {@code}spaceFile and Payload class */	
	private FileBasedRepository<Payload> spaceDir = null;
/** The path of the subdirectory "space" that will contain all the messages that may be asked locally and from distant entities */	
	private File spaceFile = null;
/** A FileBasedRepository object that takes as input {@code notifyFile} and Descriptor class */	
	private FileBasedRepository<Descriptor> notifyDir = null;
/** The path of the subdirectory "notify" that we use to put all Descriptor objects of every notify operation */	
	private File notifyFile = null;
/** A FileBasedRepository object that takes as input {@code}handbackFile and Payload class */	
	private FileBasedRepository<Payload> handbackDir = null;
/** The path of the subdirectory "handback" that we use to put all the handbacks of every RemoteEventListener object */	
	private File handbackFile = null;
/** A FileBasedRepository object that takes as input {@code}notifyTmplFile and Payload class */
	private FileBasedRepository<Payload> notifyTmplDir = null;
/** The path of the subdirectory "notifyTmpl" that we use to put all Payloads objects of every notify operation */	
	private File notifyTmplFile = null;
	
	/**
	 * The subdirectory "answer", which holds received or locally produced answers keyed by request
	 * id until getAnswer consumes them.
	 */
	private File answerFile = null;
	
	private FileBasedRepository<Payload> answerDir = null;
/** The path of the subdirectory "lease" that we use to put all Descriptor objects of every new Lease object */	
	private File leaseFile = null;
/** A FileBasedRepository object that takes as input {@code}leaseFile and Descriptor class */	
	private FileBasedRepository<Descriptor> leaseDir = null;
/** The path of the subdirectory "read" that we use to put the templates of pending remote read requests */		
	private File readFile = null;
	
	private FileBasedRepository<Payload> readDir = null;
	
	/**
	 * Source of the random notify event ids.
	 */
	private SecureRandom eventID = null;

	/**
	 * Called by onAnswer for every answer delivered.
	 */
	public ArrayList<Notify> notifys = new ArrayList<Notify>();
	public NotifyListener notifyListener = null;
/** This boolean variable is true if the space process an entry for a future read operation and this operation is not yet done */	
	boolean futureOccupeDeCetteRPb = false;
	/**
	 * Same role as futureOccupeDeCetteRPb, for takef.
	 */
	boolean futureOccupeDeCetteTPb = false;
	
			/**
			 * Instances are built through JavaSpaceSingleton. Creates the repositories under the
			 * JION super directory and sweeps expired data. It then subscribes to
			 * SERVICE=TUPLESPACE messages once per Dodwan; the key check stops a second instance
			 * from adding a duplicate subscription.
			 */
			protected JavaSpace() {
				eventID= new SecureRandom();
				listeners = Listeners.getListener();
				locks = new ConcurrentHashMap<String,Object>();
				
				spaceFile = new File(jionFile, "space");
				spaceDir = new FileBasedRepository<Payload>(spaceFile, new PayloadBufferizer());
				
				notifyFile= new File(jionFile, "notify");
				notifyDir= new FileBasedRepository<Descriptor>(notifyFile, new DescriptorZipBufferizer());
				
				handbackFile = new File(jionFile, "handback");
				handbackDir = new FileBasedRepository<Payload>(handbackFile, new PayloadBufferizer());
				
				notifyTmplFile = new File(jionFile, "notifyTmpl");
				notifyTmplDir = new FileBasedRepository<Payload>(notifyTmplFile, new PayloadBufferizer());
				
				answerFile = new File(jionFile, "answer");	
				answerDir = new FileBasedRepository<Payload>(answerFile, new PayloadBufferizer());
				
				leaseFile= new File(jionFile, "lease");
				leaseDir= new FileBasedRepository<Descriptor>(leaseFile, new DescriptorZipBufferizer());
					
				readFile= new File(jionFile, "read");	
				readDir= new FileBasedRepository<Payload>(readFile, new PayloadBufferizer());
				
				outOffDate();
				dodwan = DodwanSingleton.getDodwan();
				if(!dodwan.pubSubService.getKeys().contains("JavaSpaces")) {
					Descriptor pattern = new Descriptor();	
					pattern.setAttribute("SERVICE", "TUPLESPACE");
					dodwan.pubSubService.addSubscription("JavaSpaces", pattern,
							new MyProcessor());
				}
			}
			
			/**
			 * Stores the entry and its lease under the lease's entry ID, then answers pending
			 * remote reads that it matches. An unserializable entry is refused before anything is
			 * stored.
			 */
			private void addEntry(Entry entry, Lease lease) {
				
				byte[] payload = serialize(entry);				
				if (payload == null) throw new IllegalArgumentException("Entry must be serializable");
				spaceDir.put(lease.getEntryID(), new Payload(payload));	
				leaseDir.put(lease.getEntryID(), lease.leaseToDescriptor());
				logger.log(Level.INFO, this.getClass().getName(),
						Thread.currentThread().getStackTrace()[1].getMethodName(),lease.getEntryID() + " has been added to the space");	
				
				checkRead(lease.getEntryID(), entry, lease);
				outOffDate();
			}
			
			public void setNotifyListener(NotifyListener listener) {
				this.notifyListener = listener;
			}
			
			/**
			 * Answers remote read requests parked in the read directory once a matching entry is
			 * written here. Each answered request is removed from readDir and leaseDir before
			 * publishing, so later writes do not answer it again.
			 */
			private void checkRead(String ID, Entry entry, net.jini.core.lease.Lease lease) {
				outOffDate();
				if(entry == null) {
					throw new IllegalArgumentException("Entry can not be null");
				}
				Entry tmpl = null;
				String key = null;

			
				// Keys are taken from the file names in the repository directory.
				for(File x : readFile.listFiles()) {
					key = x.getName();
					if (readDir.contains(key));
					else {
						System.out.println("Forbidden access to a non existing entry " + x.getAbsolutePath());
					}
					Payload filed = readDir.get(key);
					if (filed == null) continue; // answered or swept meanwhile by another caller
					tmpl = deserialize(filed.getBytes());

					// The entry may have been taken or swept since it was stored; then no answer
					// is sent.
					if(spaceDir.contains(ID) && match(tmpl,entry)) {
						readDir.delete(key);
						leaseDir.delete(key);
						// The answer lives as long as the entry's lease.
						Date deadline = new Date(lease.getExpiration());
						Message message = new Message(new Descriptor());
						message.getDescriptor().setAttribute("cachable", "true");
						message.getDescriptor().setUniqueDocumentId();
						message.getDescriptor().setDeadline(deadline);
						message.getDescriptor().setSource(SystemEnvironment.host);
						message.getDescriptor().setAttribute("SERVICE", "TUPLESPACE");
						message.getDescriptor().setAttribute("TYPE", "ANSWER");
						message.getDescriptor().setAttribute("RID", key);
						// A FORTAKE request gets its own template back, not the entry. The
						// requester then sends a TAKE ask to this host, so the entry leaves here
						// only through that second phase.
						if(key.startsWith("FORTAKE")) {
							message.setPayload(serialize(tmpl));
						}
						else {
							message.setPayload(serialize(entry));
						}
						logger.log(Level.INFO, this.getClass().getName(),
								Thread.currentThread().getStackTrace()[1].getMethodName(),"An answer has been sent to " + key);
						logger.log(Level.INFO,this.getClass().getName(),
								Thread.currentThread().getStackTrace()[1].getMethodName(), message.getDescriptor().toString());
						try {
							dodwan.pubSubService.publish(message.getDescriptor(), message.getPayload());
						}catch(Exception e) {
							e.printStackTrace();
							logger.log(Level.SEVERE, this.getClass().getName(),
									e.getStackTrace()[1].getMethodName(), e.getMessage());
						}
					}
					else if (!spaceDir.contains(ID)) {
						logger.log(Level.INFO, this.getClass().getName(),
								Thread.currentThread().getStackTrace()[1].getMethodName(),"The entry does not exist any more");			
					}
				}
			}
			
			/**
			 * Turns a relative lease into an absolute expiry in epoch ms, and Long.MAX_VALUE and
			 * Lease.ANY both mean no expiry. Example: lease 5,000 with the clock at 1,000,000
			 * gives 1,005,000.
			 */
			public long grantedDeadline(long lease) {
		        if (lease < 0 && lease != Lease.ANY) {
		            throw new IllegalArgumentException(
		                "Negative lease value is used!!!");
		        }
		
		        if (lease == Long.MAX_VALUE || lease == Lease.ANY) {
		            lease = Long.MAX_VALUE;
		        } else {
		            long deadline = lease + System.currentTimeMillis();
		            // With lease >= 0 and a positive clock, a non-positive sum can only come from
		            // the sum wrapping past Long.MAX_VALUE.
		            if (lease >= 0 && deadline <= 0) {
		                // on arithmetic overflow, keep the raw lease value
		                deadline = lease;
		            }
		            lease = deadline;
		        }
				return lease;
				
			}

/**
 * The method write write the entry into the space	

 * @param entry : the entry to write in the space
 * @param txn : the transaction in which the object will be written.
 * @param lease : the interval during which the entry will be stored within the space
 * @return The lease object associated to this entry; there should be one lease object for an entry
 * @exception IllegalArgumentException: if the class of {@code entry} is not public or has no public constructor with no parameter.
 * @exception IllegalArgumentException : if the lease time is used with a negative value
 */
			@Override
			public net.jini.core.lease.Lease write(Entry entry, Transaction txn, long lease)
					throws TransactionException, RemoteException {
				if(!validateClass(entry.getClass())) {
					throw new IllegalArgumentException("Class error");
				}
				
				if (lease < 0 && lease != Lease.ANY) {
					throw new IllegalArgumentException("Negative lease time is used!!!");
				}
				
				Message msg = new Message(new Descriptor());
				msg.getDescriptor().setUniqueDocumentId();
				
				long result = grantedDeadline(lease);
				// The entry is stored under the key of the message that is then published as
				// NOTIFY, so the space file, its lease and that message share one key.
				Lease leaseReturned = new Lease(msg.getKey(),result);
				msg.getDescriptor().setDeadline(new Date(leaseReturned.getExpiration()));
				msg.getDescriptor().setSource(SystemEnvironment.host);
				msg.getDescriptor().setAttribute("cachable", "true");
				
				// The entry is stored, and pending remote reads are answered, before the NOTIFY
				// goes out.
				addEntry(entry, leaseReturned);
				msg.getDescriptor().setAttribute("TYPE", "NOTIFY");
				msg.getDescriptor().setAttribute("SERVICE", "TUPLESPACE");
				msg.getDescriptor().setAttribute("SENDTIME", String.valueOf(System.currentTimeMillis()));
				msg.setPayload(serialize(entry));
				// A failed publish is only logged. The entry stays in the local space and the
				// lease is still returned.
				try {
					logger.log(Level.INFO,this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(), msg.getDescriptor().toString());
					logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(),"The entry has been published by DoDWAN //notify purposes");
					dodwan.pubSubService.publish(msg.getDescriptor(), msg.getPayload());
				} catch (Exception e) {
					e.printStackTrace();
					logger.log(Level.SEVERE, this.getClass().getName(),
							e.getStackTrace()[1].getMethodName(), e.getMessage());
				}
				return leaseReturned;	
			}
			
			/**
			 * Fields that take part in matching must be non-static, non-transient, non-final and
			 * of object type. An int field makes every match against that class fail.
			 */
			private boolean wellformedField(Field field) {
				boolean pass=false;
				if( ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT | Modifier.FINAL)))==0 )//On interdit static, transient et final
					if(!field.getType().isPrimitive())
						pass=true;
				return pass;
			}
			
			/**
			 * An entry class must be public and have a public no-argument constructor.
			 * getConstructor() finds only public constructors, so a missing or non-public one ends
			 * in NoSuchMethodException.
			 */
			private boolean validateClass(Class<?> clazz) {
				if(! Modifier.isPublic(clazz.getModifiers())) {
					logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(),"Class error: no public modifiers!");
					return false;
				}
				try {
					if(! Modifier.isPublic(clazz.getConstructor().getModifiers())){
						logger.log(Level.INFO, this.getClass().getName(),
								Thread.currentThread().getStackTrace()[1].getMethodName(),"Class error: no public, no argument constructor!");
						return false;	
					}
		        } catch (SecurityException e) {
					logger.log(Level.SEVERE, this.getClass().getName(),
							e.getStackTrace()[1].getMethodName(),"Class error: no public, no argument constructor!");
		            return false;
				} catch (NoSuchMethodException e) {
					logger.log(Level.SEVERE, this.getClass().getName(),
							e.getStackTrace()[1].getMethodName(),"Class error: no public, no argument constructor!");
		            return false;
				}
					
				return true;
			}

			private boolean classMatch(Entry tmpl, Entry entry) {
		        // Walks the entry's class chain up to, but not including, Object. The entry
		        // matches if the template's class is its class or a superclass. Example: a MyEntry
		        // template accepts a MyEntry2 entry, never the reverse. Interfaces are not
		        // considered.
		        for (Class<?> temp = entry.getClass(); !temp.equals(Object.class);) {
		            if(temp.equals(tmpl.getClass())) {
		            	return true;
		            }
		            temp = temp.getSuperclass();
		        }
				return false;
			}

			
			/**
			 * A template class with no public fields is refused, so an empty template cannot match
			 * everything.
			 */
			private boolean validateTemplate(Entry tmpl) {
				Field[] fieldsTemplate = tmpl.getClass().getFields();
				if (fieldsTemplate.length == 0) {
					return false;
				}
				return true;
			}
			
			/**
			 * This method control if templates and entry match 
			 * @param tmpl: template
			 * @param entry: entry
			 * @return true in case of match, false if they does not match
			 */

			public boolean match(Entry tmpl, Entry entry) {
				StringBuffer buf = new StringBuffer();
				try {	
					buf.append(entry.getClass().getSimpleName() + 
					" / " + tmpl.getClass().getSimpleName() + "\n");
					//Check if Entry is an instance of the Template
				if(!classMatch(tmpl, entry)) {
					logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(),"The entry is not an instance of the Template...");
					return false;
					}					
				Field[] fieldsTemplate = tmpl.getClass().getFields();
				
				//SRP checks if the Template is wellformed
				if( !validateTemplate(tmpl) ) {
					logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(),"mismatching type 0: illegal template!");
					return false;
				}
				//SRP checks if every filled field of the Template correspond to a field of the Entry and with the same values
				for (Field fieldTemplate : fieldsTemplate) {
					Field fieldEntry= entry.getClass().getField(fieldTemplate.getName());
					if((fieldEntry.get(entry)==null && (fieldTemplate.get(tmpl) !=null))) {
						System.out.println(fieldEntry +" vs " + fieldTemplate);
						System.out.println(fieldEntry.get(entry) + " vs " + fieldTemplate.get(tmpl));
						logger.log(Level.INFO, this.getClass().getName(),
								Thread.currentThread().getStackTrace()[1].getMethodName(),"mismatching type A: Null value!");
						return false;
					}
					else {
						// A field that fails wellformedField rejects the match even when the
						// template leaves it null.
						if(wellformedField(fieldEntry)) {
						buf.append(fieldEntry.getName() + "= "+fieldEntry.get(entry)+" / "+fieldTemplate.getName() + "= " +
						fieldTemplate.get(tmpl)+"\n");
						boolean matched = (fieldTemplate.get(tmpl) == null) ||  (fieldEntry.get(entry).equals(fieldTemplate.get(tmpl)));
						logger.log(Level.INFO, this.getClass().getName(),
								Thread.currentThread().getStackTrace()[1].getMethodName(),fieldEntry.get(entry)+" vs "+
								fieldTemplate.get(tmpl)+" = " + matched);
						if((fieldTemplate.get(tmpl) != null) && (!fieldEntry.get(entry).equals(fieldTemplate.get(tmpl)))) {
							logger.log(Level.INFO, this.getClass().getName(),
									Thread.currentThread().getStackTrace()[1].getMethodName(),"mismatching type B: other value!");
							return false;
						}
					}
					else
					{
						logger.log(Level.INFO, this.getClass().getName(),
								Thread.currentThread().getStackTrace()[1].getMethodName(),"mismatching type C: illegal entry field!");
						return false;	
					}
					}
				}
				} catch (SecurityException e) {
					e.printStackTrace();
					logger.log(Level.SEVERE, this.getClass().getName(),
							e.getStackTrace()[1].getMethodName(), e.getMessage());
					return false;
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
					logger.log(Level.SEVERE, this.getClass().getName(),
							e.getStackTrace()[1].getMethodName(), e.getMessage());
					return false;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					logger.log(Level.SEVERE, this.getClass().getName(),
							e.getStackTrace()[1].getMethodName(), e.getMessage());
					return false;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					logger.log(Level.SEVERE, this.getClass().getName(),
							e.getStackTrace()[1].getMethodName(), e.getMessage());
					return false;
				}
				logger .log(Level.INFO, this.getClass().getName(),
						Thread.currentThread().getStackTrace()[1].getMethodName(), buf.toString() + "\nThe Entry matches the Template...");
				return true;
			}

/**
 *
 * 	If the user's code invokes this method with a specified non-zero timeout value, the
method waits up to the specified timeout for a matching entry. This method waits for a matching entry or until the timeout expires

 * @param tmpl: an object that contains the particular fields that a matching entry must have
 * @param txn: the transaction in which the object will be read		
 * @param timeout: the time interval during the matching object must be raised from the space (if there is one)	
 * @return One entry that satisfy the {@code tmpl} or NULL if there is none entry that satisfies this query
 * @throws IllegalArgumentException : if the lease time is used with a negative value
 * @throws UnusableEntryException
 * @throws TransactionException
 * @throws InterruptedException
 * @throws RemoteException
 */
					
			@Override
			public Entry take(Entry tmpl, Transaction txn, long timeout)
					throws UnusableEntryException, TransactionException, InterruptedException, RemoteException {
				// Expired entries are swept before the scan, so an expired entry is never
				// returned.
				outOffDate();
				if (timeout < 0 && timeout != Lease.ANY) {
					throw new IllegalArgumentException("negtive timeout value is used!!!");
				}
				Entry entryAns = null, entry = null;
				boolean finish = false;
				// Local phase: the first matching entry is removed from both the space and lease
				// repositories. Entries whose bytes do not deserialize come back null and are
				// skipped.
				for(File x : spaceFile.listFiles()) {
					byte[] bytes = spaceDir.get(x.getName()).getBytes();
					try {
						entry = deserialize(bytes);
					} catch (Exception e) {
						throw new UnusableEntryException(e);
					}
					if(entry == null) {
						continue;
					}
					if(match(tmpl,entry)) {
						entryAns = entry;
						finish =true;
						spaceDir.delete(x.getName());
						leaseDir.delete(x.getName());
					logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(),"The entry was deleted and sent to the user");
						break;
					}
				}
	
				// The remote phase runs only with a positive timeout; takeIfExists passes 0 and
				// stays local.
				if((!finish) && (timeout > 0)) {
					String RID = null;
					logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(),"No such message in the local cache!!");
					entry = null;
					Date limit = new Date(grantedDeadline(timeout));
					FutureMessage readRep = null;
					if(futureEnabled) {
						TakeLimit = limit.getTime();
						readRep = (FutureMessage) readf(tmpl, txn, timeout);
						// The ANS prefix must match the one the answer processor puts before a
						// FORTAKE RID when it sends the follow-up take ask.
						RID="ANS" + readRep.getID();
						lock = new Object();
						TakeFutureMessage = new FutureMessage(RID, lock);
						locks.put(RID, lock);
						System.out.println("READDDDDDDDDDDDDDDDD " + readRep);
						System.out.println("TAKEEEEEEEEEEEEEEEEE "+ TakeFutureMessage);
					}
					else {
					// A blocking take has two phases. This remote read finds an entry, and the
					// answer processor records the answering host in takeFrom; a TAKE ask then
					// goes to that host.
					entry = read(tmpl, txn, timeout);
					}
					logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(),"A permission will be asked for the received entry");
					if(entry != null && !futureEnabled) {
						// The ask gets what is left of the original timeout. Example: a timeout of
						// 10,000 ms with a read that took 3,000 ms leaves 7,000 ms; nothing left
						// means null.
						long timeout2 = limit.getTime() - System.currentTimeMillis();
						if (timeout2 <= 0) {
							return null;
						}
						Descriptor desc = new Descriptor();
						desc.setAttribute("cachable", "true");
						desc.setSource(SystemEnvironment.host);
						desc.setUniqueDocumentId();
						desc.setDeadline(limit);
						RID = new StringGenerator().newString();
						Object lock = new Object();
						locks.put(RID, lock);
						desc.setAttribute("RID", RID);
						desc.setAttribute("SERVICE", "TUPLESPACE");
						desc.setAttribute("TYPE", "TAKE");
						desc.setAttribute("PHASE", "ASK");
						// takeFrom is consumed here, so a later take cannot reuse this host.
						if(takeFrom != null) {
						desc.setAttribute("FROM", takeFrom);
							System.out.println("Take From: "+takeFrom);
							takeFrom = null;
						}
						else {
							logger.log(Level.SEVERE, this.getClass().getName(),
									Thread.currentThread().getStackTrace()[1].getMethodName(),
									"We donot know from which the message will be asked... ERROR!");
							return null;
						}
						byte [] payload = serialize(tmpl);
						Message msg = new Message(desc, payload);
						Thread t1 = null, t2 = null;
						// Three parties: the caller, the publishing thread and the waiting thread,
						// released together.
						CyclicBarrier gate = new CyclicBarrier(3);
						t1 = new Thread () {
							public void run () {
								try{
									gate.await();
									dodwan.pubSubService.publish(msg.getDescriptor(), msg.getPayload());
								} catch (InterruptedException e) {
									e.printStackTrace();
									logger.log(Level.SEVERE, this.getClass().getName(),
											e.getStackTrace()[1].getMethodName(), e.getMessage());
								} catch (BrokenBarrierException e) {
									e.printStackTrace();
									logger.log(Level.SEVERE, this.getClass().getName(),
											e.getStackTrace()[1].getMethodName(), e.getMessage());
								} catch (Exception e1) {
									e1.printStackTrace();
									logger.log(Level.SEVERE, this.getClass().getName(),
											e1.getStackTrace()[1].getMethodName(), e1.getMessage());
									}
							}
						};
						t2 = new Thread() {
							public void run() {
								try {
									gate.await();
									synchronized(lock) {
										logger.log(Level.INFO, this.getClass().getName(),
												Thread.currentThread().getStackTrace()[1].getMethodName(),"Waiting "+lock+" for "+timeout2);				
										lock.wait(timeout2);
										logger.log(Level.INFO, this.getClass().getName(),
												Thread.currentThread().getStackTrace()[1].getMethodName(),"Got it "+lock );
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
									logger.log(Level.SEVERE, this.getClass().getName(),
											 e.getStackTrace()[1].getMethodName(), e.getMessage());
								}  catch (BrokenBarrierException e) {
									e.printStackTrace();
									logger.log(Level.SEVERE, this.getClass().getName(),
											e.getStackTrace()[1].getMethodName(), e.getMessage());
								}
							}							
						};
						if(!futureEnabled) {
							try {
								t1.start();
								t2.start();
								logger.log(Level.INFO, this.getClass().getName(),
										Thread.currentThread().getStackTrace()[1].getMethodName(),"ALL START");
								gate.await();
							} catch (BrokenBarrierException e) {
								e.printStackTrace();
								logger.log(Level.SEVERE, this.getClass().getName(),
										e.getStackTrace()[1].getMethodName(), e.getMessage());
							}
							// The answer is read after the waiter returns, whether by notify or by
							// timeout. It is null when no answer was stored.
							t2.join();
							synchronized (lock3) {
								entryAns = getAnswer(RID);
							}
						}
						else if(futureEnabled) {
							try {
								logger.log(Level.INFO, this.getClass().getName(),
										Thread.currentThread().getStackTrace()[1].getMethodName(),
										"Future answer for a non local entry " + futureMessage);
								futureOccupeDeCetteTPb  = true;
								logger.log(Level.INFO, this.getClass().getName(),
										Thread.currentThread().getStackTrace()[1].getMethodName(),
										"Second case, DODCP= " + futureOccupeDeCetteTPb);
								dodwan.pubSubService.publish(msg.getDescriptor(), msg.getPayload());
								return null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				// Local hit under takef: the answer is parked in answerDir under a fresh id and
				// its lock notified, so the future has its answer stored before it is returned.
				if (finish && futureEnabled && !futureOccupeDeCetteTPb) {
					String TakeRID = StringGenerator.getGenerator().newString();
					Object TakeLock = new Object();
					locks.put(TakeRID, TakeLock);
					TakeFutureMessage = new FutureMessage(TakeRID, TakeLock);
					logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(),
							"Third case: "+ TakeFutureMessage);
					answerDir.put(TakeRID, new Payload(serialize(entryAns)));
					logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(),
							"An answer has been added for: " + TakeRID);
					synchronized(TakeLock) {
						TakeLock.notify();
						onAnswer(entryAns);
					}
				}

				return entryAns;
			}

			/**
			 * Second phase of a future take, started by the answer processor when a FORTAKE answer
			 * arrives. It asks the answering host to take the entry, with TakeLimit as the
			 * deadline.
			 */
			private void takeAutoFromListener(String RID, String takeFrom, Entry tmpl) {
				Descriptor desc = new Descriptor();
				desc.setAttribute("cachable", "true");
				desc.setSource(SystemEnvironment.host);
				desc.setUniqueDocumentId();
				// TakeLimit must have been set by take() before the answer arrives.
				desc.setDeadline(new Date(TakeLimit));
				desc.setAttribute("RID", RID);
				desc.setAttribute("SERVICE", "TUPLESPACE");
				desc.setAttribute("TYPE", "TAKE");
				desc.setAttribute("PHASE", "ASK");
				if(takeFrom != null) {
				desc.setAttribute("FROM", takeFrom);
					System.out.println("Take From: "+takeFrom);
					// This assignment clears the parameter, which shadows the field.
					takeFrom = null;
				}
				else {
					logger.log(Level.SEVERE, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(),
							"We donot know from which the message will be asked... ERROR!");
					return;
				}
				byte [] payload = serialize(tmpl);
				Message msg = new Message(desc, payload);
				try {
					logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(),
							"Future answer for " + futureMessage);
					futureOccupeDeCetteTPb  = true;
					logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(),
							"Second case, FoTPb= " + futureOccupeDeCetteTPb);
					dodwan.pubSubService.publish(msg.getDescriptor(), msg.getPayload());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			/**
			 * If we write an entry, this entry must be serializable. This method uses the Java serialization technology to serialize an object in particular 

			 * @param entry: The entry to be serialized
			 * @return The serialized (as a byte[]) object if this object is Serializable, else will return NULL
			 */
			public byte[] serialize(Entry entry) {
				// Returns null instead of throwing when the entry cannot be serialized; addEntry
				// turns that into IllegalArgumentException.
				byte[] bytes = null;
				try {
	                ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                ObjectOutputStream oos = new ObjectOutputStream(bos);
	                oos.writeObject(entry);
	                bos.flush();
	                oos.flush();
	
	                bytes = bos.toByteArray();
				} catch (IOException e) {
					logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(),"Entry must be serializable");
					e.printStackTrace();
					logger.log(Level.SEVERE, this.getClass().getName(),
							e.getStackTrace()[1].getMethodName(), e.getMessage());
				}
                return bytes;
			}


			/**
			 * This method deserializes an object
			 * @param bytes: The byte[] to be deserialized
			 * @return returns the entry if the operation succeed, if not, returns NULL
			 */
			public Entry deserialize(byte[] bytes) {
				// Returns null on any read failure, including classes rejected by entryClasses.
				// Callers skip such entries.
				Entry entry = null;
				try {
					
	                final ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
	                final ObjectInputStream ois = new ObjectInputStream(bis);
	                ois.setObjectInputFilter(JavaSpace::entryClasses);
	
	                entry = (Entry) ois.readObject();


				} catch (IOException e) {
					e.printStackTrace();
					logger.log(Level.SEVERE, this.getClass().getName(),
							e.getStackTrace()[1].getMethodName(), e.getMessage());
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					logger.log(Level.SEVERE, this.getClass().getName(),
							e.getStackTrace()[1].getMethodName(), e.getMessage());
				}
			return entry;
			}

			
			/**
			 * Lets the bytes build entries, and the values from java.lang, java.util, java.math and
			 * java.time that their fields hold, and nothing else.
			 */
			private static ObjectInputFilter.Status entryClasses(ObjectInputFilter.FilterInfo info) {
				// Filter callback run for every object read from an entry's bytes. Any Entry
				// implementation passes, whatever its package.
				Class<?> clazz = info.serialClass();
				// Array classes are judged by their element type, so a String[][] counts as
				// String.
				while (clazz != null && clazz.isArray()) {
					clazz = clazz.getComponentType();
				}
				// A null class marks a depth or reference check with no class, and it is let
				// through. matches() tests the whole package name, so only java.lang, java.util,
				// java.math and java.time pass exactly; java.util.concurrent types are rejected.
				if (clazz == null || clazz.isPrimitive() || Entry.class.isAssignableFrom(clazz)
						|| clazz.getPackageName().matches("java\\.(lang|util|math|time)")) {
					return ObjectInputFilter.Status.ALLOWED;
				}
				return ObjectInputFilter.Status.REJECTED;
			}

			/**
			 * futureEnabled is static, so while read runs it applies to every instance and thread.
			 * With it set, read publishes and returns without waiting, and leaves the pending
			 * future in futureMessage.
			 */
			public Future<Entry> readf(Entry tmpl, Transaction txn, long timeout)
					throws UnusableEntryException, TransactionException, InterruptedException, RemoteException {
				futureOccupeDeCetteRPb = false;
				futureEnabled = true;
				read(tmpl, txn, timeout);
				futureEnabled = false;
				return futureMessage;
			}

			/**
			 * tag makes read prefix its request id with FORTAKE. The remote side then answers with
			 * the template, and the answer processor follows up with a take ask.
			 */
			public Future<Entry> takef(Entry tmpl, Transaction txn, long timeout)
					throws UnusableEntryException, TransactionException, InterruptedException, RemoteException {
				futureOccupeDeCetteTPb = false;
				futureEnabled = true;
				tag = true;
				take(tmpl, txn, timeout);
				futureEnabled = false;
				tag = false;
				futureOccupeDeCetteTPb = false;
				return TakeFutureMessage;
			}
			
			/**
			 * By using this method to look for a matching entry in the space, we can not remove or put any
			 *  entry in the space. Instead, the only action that can be taken on entries is to read the contents of a matching entry

			 * The method read returns a copy of an entry that match {@code tmpl} from the JavaSpace
			 * @param tmpl: an object that contains the particular fields that a matching entry must have
			 * @param txn: the transaction in which the object will be read		
			 * @param timeout: the time interval during the matching object must be raised from the space (if there is one)	

			 * @return One entry that satisfy the {@code tmpl} or NULL if there is none entry that satisfies this query
			 * @throws IllegalArgumentException : if the lease time is used with a negative value
			 * @throws TransactionException  
			 * @throws UnusableEntryException: This exception occurs when a entry can be found but cannot be used by the requester
			 */	
			
			@Override
			public Entry read(Entry tmpl, Transaction txn, long timeout)
					throws UnusableEntryException, TransactionException, InterruptedException, RemoteException {
				outOffDate();
				if (timeout < 0 && timeout != Lease.ANY) {
					throw new IllegalArgumentException("Negative timeout value was used!!!!");
				}
				boolean finish=false;
				Entry entryAns = null;
				Entry entry = null;
				String RID = null;
				// Local phase: the matching entry stays in place, and the returned value is a
				// deserialized copy.
				for(File x : spaceFile.listFiles()) {
					byte[] bytes = spaceDir.get(x.getName()).getBytes();
					try {
						entry = deserialize(bytes);
					} catch (Exception e) {
						throw new UnusableEntryException(e);
					}
					if(entry == null) {
						continue;
					}
					if(match(tmpl,entry)) {
						entryAns = entry;
						finish =true;
						break;
					}
				}

				logger.log(Level.INFO, this.getClass().getName(),
						Thread.currentThread().getStackTrace()[1].getMethodName(), finish+" "+timeout+" "+"End of local query");


				if((!finish) && (timeout > 0)) {

					logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(),"No such message in the local cache!!");
					Descriptor desc = new Descriptor();
					desc.setAttribute("cachable", "true");
					// The lock is registered under RID before publishing, because the answer
					// processor only accepts answers whose RID is in locks.
					RID = new StringGenerator().newString();
					Object lock = new Object();
					if(tag) {
						RID="FORTAKE" + RID;
					}
					 locks.put(RID, lock);
					desc.setSource(SystemEnvironment.host);
					desc.setUniqueDocumentId();
					desc.setDeadline(new Date(grantedDeadline(timeout)));
					desc.setAttribute("SERVICE", "TUPLESPACE");
					desc.setAttribute("TYPE", "READ");	
					desc.setAttribute("RID", RID);
					byte [] payload = serialize(tmpl);
					Message msg = new Message(desc, payload);
					logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(), msg.getDescriptor().toString());
					logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(),"DoDWAN will search for that entry");

					Thread t1 = null, t2 = null;
					CyclicBarrier gate = new CyclicBarrier(3);
					t1 = new Thread () {
						@Override
						public void run () {
							try{
								gate.await();
								dodwan.pubSubService.publish(msg.getDescriptor(), msg.getPayload());

							} catch (Exception e1) {
								e1.printStackTrace();
								logger.log(Level.SEVERE, this.getClass().getName(),
										e1.getStackTrace()[1].getMethodName(), e1.getMessage());

							}
						}
					};
					
					t2 = new Thread() {
						public void run() {
							try {
								gate.await();
								synchronized(lock) {

									logger.log(Level.INFO, this.getClass().getName(),
											Thread.currentThread().getStackTrace()[1].getMethodName(),
											"Waiting answer: lock: " + lock + " lock3: " +lock3);				
									// Waits up to timeout ms for the answer processor's notify. An
									// answer that arrives before the wait starts is still stored
									// in answerDir, and getAnswer finds it after the join.
									lock.wait(timeout);
									logger.log(Level.INFO, this.getClass().getName(),
											Thread.currentThread().getStackTrace()[1].getMethodName(),"Got it " + lock);
								}
							} catch (Exception e) {
								System.out.println("Why we are in the first Exception??? " + lock);
								e.printStackTrace();
							}
						}							
					};
					if(!futureEnabled) {
						t1.start();
						t2.start();
						logger.log(Level.INFO, this.getClass().getName(),
								Thread.currentThread().getStackTrace()[1].getMethodName(),"Operations started");
						try {
							gate.await();
						} catch (BrokenBarrierException e) {
							e.printStackTrace();
							logger.log(Level.SEVERE, this.getClass().getName(),
									e.getStackTrace()[1].getMethodName(), e.getMessage());
						}
						t2.join();
						synchronized (lock3) {
							logger.log(Level.INFO, this.getClass().getName(),
									Thread.currentThread().getStackTrace()[1].getMethodName(),"Waiting answer: lock: " + lock + " lock3: " +lock3);
							entryAns = getAnswer(RID);
						}
					}
					else if(futureEnabled) {
						try {
							futureMessage = new FutureMessage(RID,lock);
							logger.log(Level.INFO, this.getClass().getName(),
									Thread.currentThread().getStackTrace()[1].getMethodName(), "By Future " + futureMessage);
							futureOccupeDeCetteRPb  = true;
							logger.log(Level.INFO, this.getClass().getName(),
									Thread.currentThread().getStackTrace()[1].getMethodName(), "Second case, FORPb= " + futureOccupeDeCetteRPb);
							dodwan.pubSubService.publish(msg.getDescriptor(), msg.getPayload());
							return null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Local hit under readf: the entry is parked in answerDir under a fresh RID and
				// its lock notified, so the future finds the answer without any remote traffic.
				if (finish && futureEnabled && !futureOccupeDeCetteRPb) {
					if(RID == null) {
						RID = StringGenerator.getGenerator().newString();
					}
					// Here lock is the static field; the local lock of the remote branch is out of
					// scope.
					if(lock == null) {
						lock = new Object();
					}
					locks.put(RID, lock);
					futureMessage = new FutureMessage(RID, lock);
					logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(), "Third case: "+futureMessage);
					answerDir.put(RID, new Payload(serialize(entryAns)));
					logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(), "An answer has been added for: " + RID);
					synchronized(lock) {
						lock.notify();		
						onAnswer(entryAns);
					}
				}
				return entryAns;
			}

			/**
			 * This method cancels an opened operation about an entry {@code key}
			 
			 * @param key: id of an entry
			 */
			public void cancel(String key) {
				// Once the lock is dropped, the answer processor ignores a later answer for this
				// request id.
				if(locks.containsKey(key)) {
					locks.remove(key);
				}
			}

			/**
			 * This methods control is an answer has been sent for the key {@code key} in the device memory
			 * @param key: id of entry
			 * @return return true if the answer exists, else return false
			 */
			public boolean answerExists(String key) {
				if(answerDir.contains(key)) {
					return true;
				}
				return false;
			}
			
			/**
			 * An answer is consumed: it is deleted from answerDir once read. Returns null when no
			 * answer is stored.
			 */
			public Entry getAnswer(String RID) {
				Entry entry = null;
				if(!answerDir.contains(RID)) {
					logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(),"Sorry, there is no such answer in the cache!");
					return entry;
				}	
				logger.log(Level.INFO, this.getClass().getName(),
						Thread.currentThread().getStackTrace()[1].getMethodName(),"Getting answer for " + RID);
				byte[] bytes= answerDir.get(RID).getBytes();
				if(bytes != null) {
					entry =  deserialize(bytes);
					answerDir.delete(RID);
				}
				return entry;
			}
			
			
			@Override

			public Entry readIfExists(Entry tmpl, Transaction txn, long timeout)
					throws UnusableEntryException, TransactionException, InterruptedException, RemoteException {
				
				// The timeout is ignored; 0 confines the search to the local space.
				return read(tmpl, txn, 0);
			}
			
			@Override
			public Entry takeIfExists(Entry tmpl, Transaction txn, long timeout)
					throws UnusableEntryException, TransactionException, InterruptedException, RemoteException {
				
				return take(tmpl, txn, 0);
			}

			/**
			 * Registers a template against incoming NOTIFY messages. The random event id is the
			 * key in notifyDir, notifyTmplDir, handbackDir, leaseDir and listeners, so cancelling
			 * or expiring the lease removes all of them.
			 */
			public EventRegistration notify(Entry tmpl, Transaction txn, RemoteEventListener listener, long lease,
					MarshalledObject handback) throws TransactionException, RemoteException {
				long id = eventID.nextLong();
				String source = SystemEnvironment.host;
				// SEQ starts at 0. newEvent increments it before sending, so the first event
				// carries 1.
				long seq = 0;
				long result = grantedDeadline(lease);
				Lease myLease = new Lease(String.valueOf(id), result);
				Descriptor desc = new Descriptor();
				desc.setAttribute("SEQ", String.valueOf(seq));
				desc.setAttribute("EVENTID", String.valueOf(id));
				desc.setAttribute("SOURCE", source);
				byte[] myHandback = null;
				// If the handback cannot be serialized it is not stored, and newEvent later
				// delivers a null handback.
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
			         ObjectOutputStream objectOutputStream;
			   
							objectOutputStream = new ObjectOutputStream(out);
						   
			         objectOutputStream.writeObject(handback);
			         out.flush();
			         objectOutputStream.flush();
			         myHandback =  out.toByteArray();
			         handbackDir.put(String.valueOf(id), new Payload(myHandback));
				} catch (IOException e) {
					e.printStackTrace();
					logger.log(Level.SEVERE, this.getClass().getName(),
							e.getStackTrace()[1].getMethodName(), e.getMessage());
				}
		         
		         
		         
				notifyDir.put(String.valueOf(id), desc);
				notifyTmplDir.put(String.valueOf(id), new Payload(serialize(tmpl)));
				leaseDir.put(String.valueOf(id), myLease.leaseToDescriptor());
				logger.log(Level.INFO, this.getClass().getName(),
						Thread.currentThread().getStackTrace()[1].getMethodName(),"Adding to listener " + id + "\n\n\n");
				listeners.put(String.valueOf(id), listener);
				casa.JION.event.EventRegistration eventRegistration = new casa.JION.event.EventRegistration(id, source, myLease, seq);				
				return eventRegistration;
			}


			/**
			 * This method clones an entry {@code e} into a new entry.
			 * @param e: entry to clone
			 * @return the reference of the clone
			 */
			public Entry snapshot(Entry e) throws RemoteException {
				// Shallow copy through the public no-argument constructor: only non-null public
				// fields are copied, by reference. Returns null if the class cannot be
				// instantiated.
				outOffDate();
				Entry entry = null;
				try {
					entry = e.getClass().newInstance();
					Field [] fields = e.getClass().getFields();
					for(Field field: fields){
						if(field.get(e) != null) {
							entry.getClass().getField(field.getName()).set(entry, field.get(e));
						}
					}
				} catch (SecurityException e1) {
					e1.printStackTrace();
					logger.log(Level.SEVERE, this.getClass().getName(),
							e1.getStackTrace()[1].getMethodName(), e1.getMessage());
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
					logger.log(Level.SEVERE, this.getClass().getName(),
							e1.getStackTrace()[1].getMethodName(), e1.getMessage());
				} catch (InstantiationException e1) {
					e1.printStackTrace();
					logger.log(Level.SEVERE, this.getClass().getName(),
							e1.getStackTrace()[1].getMethodName(), e1.getMessage());
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
					logger.log(Level.SEVERE, this.getClass().getName(),
							e1.getStackTrace()[1].getMethodName(), e1.getMessage());
				} catch (NoSuchFieldException e1) {
					e1.printStackTrace();
					logger.log(Level.SEVERE, this.getClass().getName(),
							e1.getStackTrace()[1].getMethodName(), e1.getMessage());
				}
				return entry;
			}

			/**
			 * This method returns all entries that are included on the JavaSpace  
			 * @param out: PrintStream object to display results in the system exit
			 */
			public void listEntries(PrintStream out) {
				outOffDate();
				Entry entry = null;
				Lease lease = null;
				for(File x : spaceFile.listFiles()) {
					byte[] bytes = spaceDir.get(x.getName()).getBytes();
					entry = deserialize(bytes);
					lease = new Lease(leaseDir.get(x.getName()));
					if(entry != null){
						out.println(entry);
						out.println("Deadline: " + new Date(lease.getExpiration()));
						out.println("Cache id: " + x.getName());
					}

				}
			}

			/**
			 * This method returns all entries that are included on the JavaSpace  
			 * @return list of entries included on the JavaSpace
			 */
			public ArrayList<Entry> listEntries(){
				outOffDate();
				ArrayList<Entry> entries = new ArrayList<Entry>();
				Entry entry = null;
				Lease lease = null;
				
				for(File x : spaceFile.listFiles()) {
					byte[] bytes = spaceDir.get(x.getName()).getBytes();
					entry = deserialize(bytes);
					lease = new Lease(leaseDir.get(x.getName()));
					if(entry != null){
						entries.add(entry);
					}
				}
				return entries;
			}
			
			
			/**
			 * This method returns all the notifies that are included on the JavaSpace  
			 * @param out: PrintStream object to display results in the system exit
			 */
			public void listNotifies(PrintStream out) {
				outOffDate();
				String key;
				for(File x : notifyFile.listFiles()) {
					key = x.getName();
					out.print("The notify with the name " + key +", and deadline: " +
					new Date(new Lease(leaseDir.get(key)).getExpiration()));
					Entry tmpl = deserialize(notifyTmplDir.get(key).getBytes());
					out.println("; has the following template:");
					out.println(tmpl);
				}
			}
			
			/**
			 * This method displays all the fields of an entry
			 *@param id: the name of an entry stored in the space  
			 *@return the reference of the corresponding entry
			 */
			public Entry detail(String id) {
				outOffDate();
				Entry entry = null;
				byte[] bytes = spaceDir.get(id).getBytes();
				entry = deserialize(bytes);
				return entry;
			}

			
			/**
			 * This method cancels a lease of an entry 
			 * @param lease : Lease information referred by the entry
			 * @throws IllegalArgumentException if the lease does not exist in the JavaSpace
			 */
			public void doCancel(Lease lease) {
				// A lease key may name a stored entry, a parked remote read template or a notify
				// registration. The lease is dropped in every case, and only the matching kind of
				// data is removed.
				outOffDate();
				boolean notify = false;
				String key = lease.getEntryID();
				Entry entry = null;
				Descriptor desc = null;
				if((entry == null) && spaceDir.contains(key)) {
					byte[] bytes = spaceDir.get(key).getBytes();
					entry = deserialize(bytes);
				}
				if((entry == null) &&  readDir.contains(key)) {
					byte[] bytes = readDir.get(key).getBytes();
					entry = deserialize(bytes);
				}
				if((desc == null) && notifyDir.contains(key)) {
					desc = notifyDir.get(key);
					if(desc != null) {
						notify = true;
					}
				}
				// Throws when the key is none of these, before the lease is touched.
				if(desc == null && entry == null){
					throw new IllegalArgumentException("There is no such entry in the space");
				}
				leaseDir.delete(key);
				if(!notify) {
					if(spaceDir.contains(key)) {
						spaceDir.delete(key);
					}
					if(readDir.contains(key)) {
						readDir.delete(key);
					}
				}
				else {
					notifyDir.delete(key);
					notifyTmplDir.delete(key);
					listeners.remove(key);
					handbackDir.delete(key);		
				}
			}

			
			/**
			 * This method extends the life of a lease for another corresponding entry
			 * @param lease: Information of an entry
			 */
			public void doRenew(Lease lease) {
				outOffDate();
				String key = lease.getEntryID();
				if(!leaseDir.contains(key)){
					throw new IllegalArgumentException("No such lease in the cache!!");
				}
				// The lease must already exist; its stored descriptor is replaced by the one from
				// the given lease.
				leaseDir.delete(key);
				leaseDir.put(key, lease.leaseToDescriptor());
			}
			
			
			/**
			 * This method gets a Lease object from a Descriptor
			 * @param id of the Lease
			 * @return Lease object corresponding to this entry
			 */
			public Lease getLease(String id) {
				outOffDate();
				Lease lease = null;
				Descriptor desc = leaseDir.get(id);
				if(desc !=null ) {
						lease = new Lease(desc);
				}
				return lease;
			}
			
			/**
			 * Empty out-of-date method
			 */
			public void outOffDate2(){
				//Do not Empty out-of-date entries
			}
			
			/**
			 * This method looks for out-of-date entries. This method is launched by every method of this JavaSpace interface. In this case, If we find an out-of-date, the program will delete it.
			 */
			public void outOffDate(){
				// Called at the start of the public operations, so expired data is never matched
				// or listed. SERIAL_FORM holds the expiry in epoch ms. A key expires strictly
				// after that instant, so Long.MAX_VALUE leases never expire. The key is cleared
				// from every repository and from the listener map, and the lease file goes last.
				// Answers in answerDir have no lease and are not swept here.
				Date now = new Date(System.currentTimeMillis()),temp = null;
				Descriptor desc = new Descriptor();
				File[] files= leaseFile.listFiles();
				for(File file : files) {
					String key = file.getName();
					// The contains check only logs. The null check below is what skips a key that
					// vanished meanwhile.
					if (leaseDir.contains(key));
					else {
						System.out.println("Forbidden access to a non existing entry " + file.getAbsolutePath());
					}
					desc= leaseDir.get(key);
					if (desc == null) continue; // swept meanwhile by another caller
					temp = new Date(new Long(desc.getAttribute("SERIAL_FORM")).longValue());
					if (temp != null && now.compareTo(temp) > 0){
							if(spaceDir.contains(key)) {
								spaceDir.delete(key);
							}
							if(readDir.contains(key)) {
								readDir.delete(key);
							}
							if(notifyDir.contains(key)) {
								notifyDir.delete(key);
							}
							if(notifyTmplDir.contains(key)) {
								notifyTmplDir.delete(key);
							}
							if(handbackDir.contains(key)) {
								handbackDir.delete(key);
							}
							if(listeners.containsKey(key)){
								listeners.remove(key);
							}
							leaseDir.delete(key);
							logger.log(Level.INFO, this.getClass().getName(),
									Thread.currentThread().getStackTrace()[1].getMethodName(),key + " is out of date and it has been deleted");
							
						}
				}
			}
			
			/**
			 * Parses "attr=value,attr=value". A value of null, in any case, becomes the pattern
			 * ".*". Example: "TYPE=READ,RID=null" gives TYPE=READ and RID=.*. A pair without
			 * exactly one '=', such as "a=b=c", throws.
			 */
			protected Descriptor stringToDescriptor(String str) throws IllegalArgumentException {
				Descriptor desc = new Descriptor();
				String[] patterns = str.split(",");
				for (int i = 0; i < patterns.length; i++) {
					String[] tpattern = patterns[i].split("=");
					if (tpattern.length != 2) {
						throw new IllegalArgumentException(
								"Selector format is wrong. It must be attribut=value,attribut=value...");
					}
					desc.setAttribute(tpattern[0],	tpattern[1].equalsIgnoreCase("null") ? ".*"	: tpattern[1]);
				}
				return desc;
			}
			
			/**
			 * Each event bumps the registration's SEQ and persists it by a delete and a put.
			 * Example: a stored SEQ of 4 yields an event with 5, and 5 is stored.
			 */
			private RemoteEvent newEvent(String key) {
				Descriptor desc = notifyDir.get(key);			
				long seqNum = Long.valueOf(desc.getAttribute("SEQ"));
				long eventID = Long.valueOf(desc.getAttribute("EVENTID"));
				String source = desc.getAttribute("SOURCE");
				MarshalledObject<Object> handback = null;
				try {
					Payload payload = handbackDir.get(key);
					ByteArrayInputStream in = new ByteArrayInputStream(payload.getBytes());
					ObjectInputStream ois  = new ObjectInputStream(in);
				    Object object = ois.readObject();
					if(object != null) {
						handback = (MarshalledObject)object;
					} 
				} catch (Exception e) {
					e.printStackTrace();
					logger.log(Level.SEVERE, this.getClass().getName(),
							e.getStackTrace()[1].getMethodName(), e.getMessage());
				}
				seqNum++;
				desc.removeAttribute("SEQ");
				desc.setAttribute("SEQ", String.valueOf(seqNum));
				notifyDir.delete(key);
				notifyDir.put(key, desc);
				RemoteEvent event = new RemoteEvent(source, eventID, seqNum, handback);
				return event;
			}

			
			/**
			 * Drops a parked read template whose file name equals the answered RID, ignoring case.
			 */
			private void chechAnswer(String key) {
				outOffDate();
				for(File x : readFile.listFiles()) {
					if(x.getName().equalsIgnoreCase(key))
						readDir.delete(key);
				}
			}
			
			public void addListener(Notify notify) {
				notifys.add(notify);
			}
			
			/**
			 * Calls every Notify added through addListener, in order, on the thread that delivered
			 * the answer.
			 */
			private void onAnswer(Entry entry) {
				if(notifys == null || notifys.isEmpty()) return;
				Iterator<Notify> it = notifys.iterator();
				while (it.hasNext()) {
					Notify notify = it.next();
					notify.onNotify(entry);
				}
			}

			/**
			 * Handles every message of the JavaSpaces subscription. RID, SERVICE and TYPE are read
			 * and then removed from the descriptor.
			 */
			public class MyProcessor implements Processor<Descriptor> {
				@Override
				public void process(Descriptor desc) throws Exception {
					Message msg = new Message(desc, dodwan.pubSubService.getAsBytes(desc.getDocumentId()));
					System.out.println(desc);
					logger.log(Level.INFO, this.getClass().getName(),
						Thread.currentThread().getStackTrace()[1].getMethodName(),"New message has been arrived");
					String RID = desc.getAttribute("RID"),type = desc.getAttribute("TYPE");
					Date deadline = desc.getDeadline();
					desc.removeAttribute("RID");
					desc.removeAttribute("SERVICE");
					desc.removeAttribute("TYPE");
					if(RID != null && type != null) {
						if(type.equalsIgnoreCase("ANSWER")) {
							logger.log(Level.INFO, this.getClass().getName(),
								Thread.currentThread().getStackTrace()[1].getMethodName(),"ANSWER");
							chechAnswer(RID);
							logger.log(Level.INFO, this.getClass().getName(),
									Thread.currentThread().getStackTrace()[1].getMethodName(),String.valueOf(locks.containsKey(RID)));
							// Only answers to requests made from this host are handled.
							if(locks.containsKey(RID)) {
							// Recorded for the second phase of a blocking take.
							takeFrom = msg.getDescriptor().getSource();
							boolean tagFromDesc = false; 
							if(RID.startsWith("FORTAKE")) {
								tagFromDesc = true;
							}

							Object lock = locks.get(RID);
							// The answer is stored before notify, so the woken waiter, or a later
							// getAnswer, finds it.
							answerDir.put(RID,new Payload(msg.getPayload()));
							Entry entry = deserialize(msg.getPayload());
							logger.log(Level.INFO, this.getClass().getName(),
								Thread.currentThread().getStackTrace()[1].getMethodName(), "New answer has been added for "+RID);
							synchronized(lock) {
									logger.log(Level.INFO, this.getClass().getName(),
									Thread.currentThread().getStackTrace()[1].getMethodName(), "Notifing "+lock);
								onAnswer(entry);
								lock.notify();
							}

							// A FORTAKE answer carries the template; the take ask follows under
							// ANS plus the RID.
							if(tagFromDesc) {
								takeAutoFromListener("ANS"+RID, msg.getDescriptor().getSource(),deserialize(msg.getPayload()));
								tagFromDesc = false;
							}
						}
							else {
								logger.log(Level.INFO, this.getClass().getName(),
										Thread.currentThread().getStackTrace()[1].getMethodName(),"This answer is not for me");
						}	}
				if(type.equalsIgnoreCase("READ")) {
						logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(),"READ");
						Entry tmpl = deserialize(msg.getPayload());
						// Remote reads are answered only from the local space, with timeout 0.
						Entry entry = read(tmpl, null, 0);
						if(entry!=null) {
							Message message = new Message(new Descriptor());
							message.getDescriptor().setAttribute("cachable", "true");
							message.getDescriptor().setUniqueDocumentId();
							message.getDescriptor().setSource(SystemEnvironment.host);
							message.getDescriptor().setAttribute("SERVICE", "TUPLESPACE");
							message.getDescriptor().setAttribute("TYPE", "ANSWER");
							message.getDescriptor().setAttribute("RID", RID);
							if(deadline !=null) {
								message.getDescriptor().setDeadline(deadline);
							}
							boolean tagFromDesc = false; 
							// For a FORTAKE request the template goes back, not the entry, so the
							// entry stays here until a TAKE ask removes it.
							if(RID.startsWith("FORTAKE")) {
								tagFromDesc = true;
							}
							if(tagFromDesc) {
								message.setPayload(serialize(tmpl));
							}
							else
								message.setPayload(serialize(entry));
							logger.log(Level.INFO, this.getClass().getName(),
								Thread.currentThread().getStackTrace()[1].getMethodName(),"An answer has been sended to " + RID);
							logger.log(Level.INFO, this.getClass().getName(),
								Thread.currentThread().getStackTrace()[1].getMethodName(),message.getDescriptor().toString());
							dodwan.pubSubService.publish(message.getDescriptor(), message.getPayload());
						}
						else {
							// No local match: the template is parked in readDir with a lease
							// ending at the request's deadline. checkRead answers it if a matching
							// entry is written before then.
							Lease lease= new Lease(RID, deadline.getTime());
						
							readDir.put(RID, new Payload(serialize(tmpl)));
							leaseDir.put(RID, lease.leaseToDescriptor());
							logger.log(Level.INFO, this.getClass().getName(),
								Thread.currentThread().getStackTrace()[1].getMethodName(),"New template was addedd to read directory: " + new Date(lease.getExpiration()));

					
						}
					}
					if(type.equalsIgnoreCase("TAKE")) {
						logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(),"TAKE");
						String phase = desc.getAttribute("PHASE");	
	
						if (phase.equalsIgnoreCase("ASK")) {
							logger.log(Level.INFO, this.getClass().getName(),
								Thread.currentThread().getStackTrace()[1].getMethodName(),"ASK");
							String from = desc.getAttribute("FROM");
							// Only the host named in FROM acts on a TAKE ask. It removes the entry
							// locally and answers under the same RID.
							if(from.equalsIgnoreCase(SystemEnvironment.host)) {
								logger.log(Level.INFO, this.getClass().getName(),
									Thread.currentThread().getStackTrace()[1].getMethodName(),"FROM ME");
								Entry tmpl = deserialize(msg.getPayload());
								Entry entry = take(tmpl, null, 0);
								if(entry !=null) {
									Message message = new Message(new Descriptor());
									message.getDescriptor().setAttribute("SERVICE", "TUPLESPACE");
									message.getDescriptor().setAttribute("TYPE", "ANSWER");
									message.getDescriptor().setAttribute("RID", RID);
									message.getDescriptor().setAttribute("cachable", "true");
									message.getDescriptor().setUniqueDocumentId();
									message.getDescriptor().setSource(SystemEnvironment.host);
									if(deadline !=null) {
										message.getDescriptor().setDeadline(deadline);
									}
									message.setPayload(serialize(entry));
									logger.log(Level.INFO, this.getClass().getName(),
										Thread.currentThread().getStackTrace()[1].getMethodName(),"An answer has been sent to "+RID);
									logger.log(Level.INFO, this.getClass().getName(),
										Thread.currentThread().getStackTrace()[1].getMethodName(),message.getDescriptor().toString());
									dodwan.pubSubService.publish(message.getDescriptor(), message.getPayload());
								}
							}
						}
					}
					
				}

				if(type.equalsIgnoreCase("NOTIFY")) {
					logger.log(Level.INFO, this.getClass().getName(),
							Thread.currentThread().getStackTrace()[1].getMethodName(),"NOTIFY");
					Entry entry = deserialize(msg.getPayload());
					Entry tmpl = null;
					String key = null;
					// Every registered template is compared with the published entry, and each
					// match bumps that registration's sequence.
					for(File x : notifyFile.listFiles()) {
						key = x.getName();
						tmpl = deserialize(notifyTmplDir.get(key).getBytes());
						logger.log(Level.INFO, this.getClass().getName(),
								Thread.currentThread().getStackTrace()[1].getMethodName(),"NOTIFY status: " + match(tmpl,entry));
						if(match(tmpl,entry)) {
							RemoteEvent event = newEvent(key);
							if (!Configuration.isAndroid()) {
								RemoteEventListener remoteEventListener = null;
							    System.out.println(key + " " + listeners.containsKey(key));
								logger.log(Level.INFO, this.getClass().getName(),
										Thread.currentThread().getStackTrace()[1].getMethodName(),
										key + " " + listeners.containsKey(key));
							    remoteEventListener = listeners.get(key);
								if(remoteEventListener == null) {
									// Without a stored listener, a MyRemoteEventListener receives
									// the event.
									remoteEventListener = new MyRemoteEventListener();
								}
								remoteEventListener.notify(event);
							} else {
								logger.log(Level.INFO, this.getClass().getName(),
										Thread.currentThread().getStackTrace()[1].getMethodName(),"On Android Device");
								// On Android the listener given to setNotifyListener receives the
								// event, so it must be set beforehand.
								notifyListener.onNotify(msg,event);
							}
						}
					}
				}
			}
		}
			/**
			 * Sample entry: public, constructible without arguments, with a non-final,
			 * object-typed public field, as validateClass and wellformedField require.
			 */
			public static class MyEntry implements Entry,Serializable {
				private static final long serialVersionUID = 1L;
				public String name;
				
				public void setName(String name) {
					this.name= name;
				}
				
				public String getName() {
					return this.name;
				}
				
				public String toString() {
					return "Name: " + this.getName();
				}
			}

			public static class test {
			}
			
			public static class MyEntry2 extends MyEntry implements Entry, Serializable {
				private static final long serialVersionUID = 1L;
				/**
				 * Integer, not int, since primitive fields fail wellformedField.
				 */
				public Integer age;

				public void setName(String name) {
					super.name= name;
				}
				
				public String getName() {
					return super.name;
				}
				
				public void setAge(Integer age) {
					this.age = age;
				}
				
				public Integer getAge() {
					return this.age;
				}
				
				public String toString() {
					return "Name: " + this.getName() + "; Age: " + this.getAge();
				}
			}
			public static void main(String args[]) {
				JavaSpace js = JavaSpaceSingleton.getInstance();
				MyEntry2 entry2 = new MyEntry2();
				entry2.setName("robin");
				entry2.setAge(28);
				MyEntry tmpl = new MyEntry();
				tmpl.setName("robin");
			try {
				System.out.println("First Write Operation");
				js.write(entry2, null, Long.MAX_VALUE);
				
				js.addListener(new Notify() {
					@Override
					public void onNotify(Entry entry) {
						System.out.println("Robin");
					}});
				js.addListener(new Notify() {
					@Override
					public void onNotify(Entry entry) {
						System.out.println(new Date(System.currentTimeMillis()));
					}});
				
				js.addListener(new Notify() {
				@Override
				public void onNotify(Entry entry) {
					System.out.println(entry);
				}});
				
				// Matches the MyEntry2 written above through its superclass, so the local phase
				// answers.
				js.read(tmpl, null, 50000000);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			}
		}
