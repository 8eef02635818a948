import java.util.Map;

import com.quabelor.ca.servicedesk.util.ParseCAFile;

// Parses the file named first, prints its sections, then copies it into the folder named second.
public class Example {

	public static void main(String[] args) throws Exception {
		// args[0] names the file to parse and args[1] the folder for its processed copy; fewer
		// arguments throw.
		ParseCAFile parser = new ParseCAFile(args[0]);
		for (Map.Entry<String, Map<String, String>> section : parser.parse().entrySet()) {
			System.out.println("[" + section.getKey() + "]");
			for (Map.Entry<String, String> entry : section.getValue().entrySet()) {
				System.out.println("  " + entry.getKey() + " = " + entry.getValue());
			}
		}
		parser.markProcessed(args[1]);
		System.out.println("Processed copy: " + parser.getProcessedFile());
	}
}
