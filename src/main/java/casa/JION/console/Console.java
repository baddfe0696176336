/*
 * Provides text commands for a tuple space: processCommand picks a handler by the prefix of the
 * first word. Each handler pulls its flags from the argument array and stops with a message if one
 * is null. It then turns the template or entry text into a Descriptor, copies the name attribute
 * (and for write the age) into a space entry object, and prints what the shared JavaSpace returns.
 * Failures inside the handlers' try blocks are printed to the output stream, not thrown.
 */
package casa.JION.console;

import casa.JION.event.MyRemoteEventListener;
import casa.JION.lease.Lease;
import casa.JION.space.JavaSpace;
import casa.JION.space.JavaSpaceSingleton;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.ArgumentParsing;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.rmi.MarshalledObject;

/**
 * Plugs into the Dodwan console framework as a subconsole; TCPConsole registers it under the
 * prefix js.
 */
public class Console extends casa.dodwan.util.Console{

	/**
	 * JavaSpaces entity
	 */
	private JavaSpace js = null;
	
	
	/**
	 * Takes the space from JavaSpaceSingleton rather than building one, so the console acts on
	 * whatever instance the singleton provides.
	 */
	public Console() {
		//initiate the javaspace
		js  =  JavaSpaceSingleton.getInstance();
	}

	/**
	 * Prints one usage line per command, each prefixed by offset; processCommand passes two spaces
	 * when it gets no words and three for the h command.
	 */
	public void help(String offset, PrintStream out) {
		out.println("JavaSpaces command set:");
		
		out.println(offset+"[write]  [-e entry]      [-d duration]");
		
		out.println(offset+"[read]   [-tmpl template][-t timeout]");
		out.println(offset+"[take]   [-tmpl template][-t timeout]");
		out.println(offset+"[notify] [-tmpl template][-t timeout]");
		
		out.println(offset+"[readif] [-tmpl template]");
	    out.println(offset+"[takeif] [-tmpl template]");
		
		out.println(offset+"[renew]  [-id lease id]  [-d duration]");
		out.println(offset+"[cancel] [-id lease id]");
		out.println(offset+"[detail] [-id entry id]");
		
		out.println(offset+"[list]  entries  id/lease");
		out.println(offset+"[list2] notifies id/lease");
		
		out.println(offset+"[h]elp");
	}

	
	

	/**
	 * Tests are prefix matches checked in order, so longer names must come first: the word readif
	 * also starts with read, so swapping those two tests would send it to read, which then demands
	 * -t; takeif before take and list2 before list follow the same rule.
	 */
	@Override
	public void processCommand(String[] arguments, BufferedReader reader, PrintStream out) {
	
		boolean ok = false;
		// An empty argument array shows help instead of failing on arguments[0].
		if(arguments.length < 1){
			ok = true;
			help("  ", out);
			return;
		}
		
		/**
		 * notify
		 */
		if(arguments[0].startsWith("notify")){
			ok = true;
			notify(arguments, reader, out);
			return;
		}
		
		/**
		 * readif
		 */
		if(arguments[0].startsWith("readif")){
			ok = true;
			readif(arguments, reader, out);
			return;
		}
		
		/**
		 * read
		 */
		if(arguments[0].startsWith("read")){
			ok = true;
			read(arguments, reader, out);
			return;
		}
		
		/**
		 * takeif
		 */
		if(arguments[0].startsWith("takeif")){
			ok = true;
			takeif(arguments, reader, out);
			return;
		}
		
		/**
		 * take
		 */
		if(arguments[0].startsWith("take")){
			ok = true;
			take(arguments, reader, out);
			return;
		}
		
		/**
		 * write
		 */
		if(arguments[0].startsWith("write")){
			ok = true;
			write(arguments, reader, out);
			return;
		}
		
		/**
		 * list2
		 */
		if(arguments[0].startsWith("list2")){
			ok = true;
			list2(arguments, reader, out);
			return;
		}
		
		/**
		 * list
		 */
		if(arguments[0].startsWith("list")){
			ok = true;
			list(arguments, reader, out);
			return;
		}
		
		/**
		 * detail
		 */
		if(arguments[0].startsWith("detail")){
			ok = true;
			detail(arguments, reader, out);
			return;
		}
		
		/**
		 * renew
		 */
		if(arguments[0].startsWith("renew")){
			ok = true;
			renew(arguments, reader, out);
			return;
		}
		
		/**
		 * cancel
		 */
		if(arguments[0].startsWith("cancel")){
			ok = true;
			cancel(arguments, reader, out);
			return;
		}
		
		
		
		/**
		 * HELP command
		 */
		if(arguments[0].startsWith("h")) {
			ok = true;
			help("   ", out);
			return;
		}
		
		/**
		 * No command valid
		 */
		if(ok == false){
			// Reached by any first word that no prefix above matches, e.g. writ or lst.
			out.println("  Wrong command, please use [h]elp for more informations");
			return;
		}
	}
	
	private void list2(String[] arguments, BufferedReader reader,
			PrintStream out) {
		// Prints the space's notify listing; extra words on the command line are ignored.
		js.listNotifies(out);
		
	}

	private void list(String[] arguments, BufferedReader reader, PrintStream out) {
		js.listEntries(out);
	}

	private void detail(String[] arguments, BufferedReader reader,PrintStream out) {
		String id = null;
		
		/**
		 * recuperate the argument
		 */
		try{
			// If ArgumentParsing throws, its message and trace are printed and id stays null, so
			// the null check below also stops the command.
			id       =   ArgumentParsing.searchString("-id",    arguments);
		}catch(Exception e){
			out.println(e.getMessage());
			e.printStackTrace();
		}
		
		/**
		 * Check the command's validite of the syntax
		 */
		if(id == null){
			out.println("The entry id can't be null");
			return;
		}
		
		out.println(js.detail(id));
		
	}

	/**
	 * Unlike read it takes no -t flag and passes a timeout of 0; only the name attribute of the
	 * template is copied, so other attributes in -tmpl are parsed but not used.
	 */
	private void readif(String[] arguments, BufferedReader reader,PrintStream out) {
		String tmpl = null;
		
		/**
		 * recuperate the argument
		 */
		try{
			tmpl     =   ArgumentParsing.searchString("-tmpl",  arguments);
		}catch(Exception e){
			out.println(e.getMessage());
			e.printStackTrace();
		}
		
		/**
		 * Check the command's validite of the syntax
		 */
		if(tmpl == null){
			out.println("The template or the timeout can't be null");
			return;
		}
		
		JavaSpace.MyEntry template = new JavaSpace.MyEntry();
		// stringToDescriptor runs outside the try, so a malformed template such as name with no =
		// throws IllegalArgumentException out of processCommand instead of being printed.
		template.setName(stringToDescriptor(tmpl).getAttribute("name"));
		
		try {
			out.println(js.read(template, null, 0));
		}catch (Exception e) {
			out.println(e.getMessage());
			e.printStackTrace();
		}
		
	}

	private void cancel(String[] arguments, BufferedReader reader,PrintStream out) {
		String id = null;
		
		/**
		 * recuperate the argument
		 */
		try{
			id       =   ArgumentParsing.searchString("-id",  arguments);
		}catch(Exception e){
			out.println(e.getMessage());
			e.printStackTrace();
		}
		
		/**
		 * Check the command's validite of the syntax
		 */
		if(id == null){
			out.println("The lease id can't be null");
			return;
		}

		/**
		 * get the lease from the table
		 */
		try {
			// An exception from the lookup or from cancel is printed and the success line is
			// skipped.
			Lease lease =  js.getLease(id);
			lease.cancel();
			out.println("The lease: "+id+" has been cancelled");
		}catch(Exception e){
			out.println(e.getMessage());
			e.printStackTrace();
		}
		
	}

	private void renew(String[] arguments, BufferedReader reader,
			PrintStream out) {
		String id = null;
		String duration = null;
		
		/**
		 * recuperate the argument
		 */
		try{
			id       =   ArgumentParsing.searchString("-id",  arguments);
			duration =   ArgumentParsing.searchString("-d",   arguments);
		}catch(Exception e){
			out.println(e.getMessage());
			e.printStackTrace();
		}
		
		/**
		 * Check the command's validite of the syntax
		 */
		if(id == null || duration == null){
			out.println("The lease id or the duration can't be null");
			return;
		}

		/**
		 * get the lease from the table
		 */
		try {
			Lease lease = js.getLease(id);
			// The -d text is parsed as a long before renew is called, so a value such as 10s
			// throws NumberFormatException, which the catch prints, and the lease is not renewed.
			lease.renew(Long.valueOf(duration));
			out.println("The lease: "+id+" has been renewed for an additional period of time");
		}catch(Exception e){
			out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Needs -e for the entry attributes and -d for the duration; only the name and age attributes
	 * of the parsed descriptor reach the MyEntry2 written to the space.
	 */
	private void write(String[] arguments, BufferedReader reader,
			PrintStream out) {
		String timeout = null;
		String e = null;
		
		/**
		 * recuperate the argument
		 */
		try{
			timeout   =  ArgumentParsing.searchString("-d",  arguments);
			e         =  ArgumentParsing.searchString("-e",  arguments);
		}catch(Exception ex){
			out.println(ex.getMessage());
			ex.printStackTrace();
		}
		
		/**
		 * Check the command's validite of the syntax
		 */
		if(timeout == null || e == null){
			out.println("The entry or the duration can't be null");
			return;
		}
		
		Entry entry = new Entry();
		entry.setDescriptor(stringToDescriptor(e));
		try {
			JavaSpace.MyEntry2 myentry = new JavaSpace.MyEntry2();
			
			String age = entry.getDescriptor().getAttribute("age");
			
			// A missing age defaults to 0, so -e name=bob -d 1000 writes name bob, age 0, duration
			// 1000; a non-numeric age makes new Integer throw and nothing is written.
			if(age == null)
				age = "0";
			myentry.setAge(new Integer(age));
			myentry.setName(entry.getDescriptor().getAttribute("name"));
			
			js.write(myentry, null, Long.valueOf(timeout));
			
			out.println("The entry has been added to the space");
		}catch(Exception e1) {
			out.println(e1.getMessage());
			e1.printStackTrace();
		}
		
	}

	/**
	 * Same shape as readif but calls take, again with a zero timeout and only the name attribute.
	 */
	private void takeif(String[] arguments, BufferedReader reader,
			PrintStream out) {
		String tmpl = null;
		
		/**
		 * recuperate the argument
		 */
		try{
			tmpl    =   ArgumentParsing.searchString("-tmpl",arguments);
		}catch(Exception e){
			out.println(e.getMessage());
			e.printStackTrace();
		}
		
		/**
		 * Check the command's validite of the syntax
		 */
		if(tmpl == null){
			out.println("The template can't be null");
			return;
		}
		
		JavaSpace.MyEntry template = new JavaSpace.MyEntry();
		template.setName(stringToDescriptor(tmpl).getAttribute("name"));
		try {
			out.println(js.take(template, null, 0));
		}catch (Exception e) {
			out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The console Entry is built only to hold the parsed descriptor; its name attribute becomes
	 * the MyEntry template and -t is parsed as a long timeout.
	 */
	private void take(String[] arguments, BufferedReader reader,
			PrintStream out) {
		String timeout = null;
		String tmpl = null;
		
		/**
		 * recuperate the argument
		 */
		try{
			timeout = ArgumentParsing.searchString("-t",arguments);
			tmpl    = ArgumentParsing.searchString("-tmpl",arguments);
		}catch(Exception e){
			out.println(e.getMessage());
			e.printStackTrace();
		}
		
		/**
		 * Check the command's validite of the syntax
		 */
		if(timeout == null || tmpl == null){
			out.println("The template or the timeout can't be null");
			return;
		}
		
		Entry template = new Entry();
		template.setDescriptor(stringToDescriptor(tmpl));
		try {
			
			JavaSpace.MyEntry mytemplate = new JavaSpace.MyEntry();
			String attr = template.getDescriptor().getAttribute("name");
			mytemplate.setName(attr);

			out.println(js.take(mytemplate, null, Long.valueOf(timeout)));
			
		}catch (Exception e) {
			out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	private void notify(String[] arguments, BufferedReader reader,
			PrintStream out) {
		
		String timeout = null;
		String tmpl = null;
		
		/**
		 * recuperate the argument
		 */
		try{
			timeout = ArgumentParsing.searchString("-t",arguments);
			tmpl    = ArgumentParsing.searchString("-tmpl",arguments);
		}catch(Exception e){
			out.println(e.getMessage());
			e.printStackTrace();
		}
		
		/**
		 * Check the command's validite of the syntax
		 */
		if(timeout == null || tmpl == null){
			out.println("The template or the timeout can't be null");
			return;
		}
		
		Entry template = new Entry();
		template.setDescriptor(stringToDescriptor(tmpl));
		try {
			JavaSpace.MyEntry mytemplate = new JavaSpace.MyEntry();
			String attr = template.getDescriptor().getAttribute("name");
			mytemplate.setName(attr);
			
			// Each call registers a new MyRemoteEventListener and passes a MarshalledObject built
			// from null as the last argument; the printed text is whatever notify returns.
			out.println(js.notify(mytemplate, null, new MyRemoteEventListener(), Long.valueOf(timeout), new MarshalledObject(null)));
		}catch(Exception e) {
			out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	private void read(String[] arguments, BufferedReader reader,
			PrintStream out) {
		String timeout = null;
		String tmpl = null;
		
		/**
		 * recuperate the argument
		 */
		try{
			timeout = ArgumentParsing.searchString("-t",arguments);
			tmpl    = ArgumentParsing.searchString("-tmpl",arguments);
		}catch(Exception e){
			out.println(e.getMessage());
			e.printStackTrace();
		}
		
		/**
		 * Check the command's validite of the syntax
		 */
		if(timeout == null || tmpl == null){
			out.println("The template or the timeout can't be null");
			return;
		}
		
		Entry template = new Entry();
		template.setDescriptor(stringToDescriptor(tmpl));
		// The template object is made before the try, but the name lookup, timeout parsing and
		// read are inside it, so their errors are printed.
		JavaSpace.MyEntry mytemplate  = new JavaSpace.MyEntry();

		try {
			String attr = template.getDescriptor().getAttribute("name");
			mytemplate.setName(attr);
			out.println(js.read(mytemplate, null, Long.valueOf(timeout)));
		}catch(Exception e) {
			out.println(e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Splits on commas into pairs and each pair on =, which must give exactly two parts:
	 * name=bob,age=3 yields two attributes, while a=b=c gives three parts and a= gives one because
	 * split drops trailing empty strings, so both throw. A value spelled null in any case, e.g.
	 * name=NULL, is stored as a real null.
	 */
	private Descriptor stringToDescriptor(String str) throws IllegalArgumentException{
		Descriptor desc = new Descriptor();
		String [] patterns = str.split(",");
		for(int i=0;i<patterns.length;i++){
			String[] tpattern = patterns[i].split("=");
			if(tpattern.length != 2)
				throw new IllegalArgumentException("Selector format is wrong. It must be attribut=value,attribut=value...");
			desc.setAttribute(tpattern[0], (tpattern[1].equalsIgnoreCase("null"))?null:tpattern[1]);
			
		}
		return desc;
	}
	
	
	
	/**
	 * Runs one command built from the program arguments, e.g. read -tmpl name=bob -t 100; the
	 * stdin reader is passed on but these handlers never read from it.
	 */
	public static void main(String[] args) {
		System.out.println(".*");
		new Console().processCommand(args, new BufferedReader(new InputStreamReader(System.in)), System.out);
	}

}
