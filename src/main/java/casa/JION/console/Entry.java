package casa.JION.console;

import casa.JION.logger.LoggingSingleton;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**
 * Serialised by writeObject/readObject as descriptor and payload only, so the public fields name
 * and koko are not carried across.
 */
public class Entry extends Message implements net.jini.core.entry.Entry, Serializable{
	
	/**
	 * Default Serial version
	 */
	private static final long  serialVersionUID = 1L;
	
	public String name;
	public Integer koko;
	
	/**
	 * Default Constructor
	 */
	protected Entry() {
		// The default constructor sets the payload to "TupleSpace"; the descriptor constructor
		// sets an empty payload.
		super.setDescriptor(new Descriptor());
		super.setPayload("TupleSpace".getBytes());
	}
	
	/**
	 * Constructor: contruct an Entry from a descriptor
	 * 
	 * @param desc
	 * 		the descriptor 
	 */
	protected Entry(Descriptor desc) {
		super.setDescriptor(desc);
		super.setPayload("".getBytes());
	}
	
	/**
	 * Add field to the entry
	 * 
	 * @param fieldName
	 * 		name of the field
	 * @param fieldValue
	 * 		value of the field
	 */
	public void addField(String fieldName, String fieldValue){
		// A null or "null" value is stored as ".*"; toString() shows it back as null.
		if(fieldValue == null || fieldValue.equalsIgnoreCase("null"))
			fieldValue	= ".*";
		getDescriptor().setAttribute(fieldName,  fieldValue);
	}
	
	public boolean wellformedField(Field field){
		boolean pass =  false; 
		
		// Keeps only non-final, non-static, non-transient, object-typed fields. An int field is
		// skipped, while an Integer field passes.
		if( ((field.getModifiers() & Modifier.FINAL)     == 0) &&
			((field.getModifiers() & Modifier.STATIC)    == 0) &&
			((field.getModifiers() & Modifier.TRANSIENT) == 0) &&
			(!field.getType().isPrimitive())
		  )
			{
				LoggingSingleton.getInstance().log(Level.INFO, this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), field.getName()+" Passed!");
				pass = true;
			}
		
		return pass;
	}
	
	public void entryRefelction(Object rawEntry){
		/**
		 * Retrieve the fields of the raw entry
		 */
		Field[] fields = rawEntry.getClass().getFields();
		
		for (Field field : fields) {
			
			/**
			 * Check if the field is well formed
			 */
			if(wellformedField(field)){
				try {
					Object value = field.get(rawEntry);
					addField(field.getName(), (value == null) ? null : value.toString());
				}catch(IllegalArgumentException e) {
					e.printStackTrace();
				}catch(IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	
	@Override
	/**
	 * Convert an entry to a String
	 * 
	 * @return
	 * 		String representation of the entry
	 */
	public String toString(){
		StringBuffer string = new StringBuffer();		
		String offset       = "   ";
		Iterator<Map.Entry<String, String>> it;
		
		Descriptor desc = getDescriptor();
		if (desc != null){
			string.append("Entry Fields:\n");
			it = desc.getEntrySet().iterator();
			while (it.hasNext()) {
				String field   = it.next().toString();
				// A limit of 2 keeps any '=' inside the value.
				String[] attributes = field.split("=", 2);
				if(attributes[1].equalsIgnoreCase(".*"))
					field = attributes[0]+"=null";
				string.append(offset+field+"\n");
			}
		}
		
		return string.toString();
	}
	
	/**
	 * Marshal the entry
	 * 
	 * @param out
	 * 		stream of the entry
	 * @throws IOException
	 * 		IOException
	 */	
	private void writeObject(ObjectOutputStream out) throws IOException{
		// readObject reads in this same order; both methods must change together.
		out.writeObject(getDescriptor());
		out.writeObject(getPayload());
	}
	
	/**
	 * Unmarshal the entry
	 * 
	 * @param in
	 * 		stream of the entry
	 * @throws IOException
	 * 		IOException
	 * @throws ClassNotFoundException
	 *      ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		
		Descriptor desc = (Descriptor)in.readObject();
		byte[] payload = (byte[])in.readObject();

		setDescriptor(desc);
		setPayload(payload);
	}
	
	
	public boolean matches(Entry entry){
		return getDescriptor().matches(entry.getDescriptor());
	}
	
	
	
	
	
	
	static public class ToTo{
		public String name = "jane";
		public Integer age = 28;
	}
	
	public static void main(String[] args) {
		Entry entry = new Entry();
		entry.entryRefelction(new ToTo());
	
		Entry template = new Entry();
		template.addField("name", null);
		System.out.println(entry.matches(template));
	}
	
	
	
}
