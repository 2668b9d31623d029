package com.cytatix.rapidid.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cytatix.rapidid.Settings;
import com.cytatix.rapidid.mpprinter.InstalledPrinter;
import com.cytatix.rapidid.mpprinter.Printer;
import com.cytatix.rapidid.mpprinter.PrintersInfo;
import com.cytatix.rapidid.mpprinter.SelectedPrinter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lists installed Cytatix printers through PowerShell and tracks which printer is selected.
 */
@RestController
@RequestMapping("/api")
public class PrinterController {

    private static final Logger logger = LoggerFactory.getLogger(PrinterController.class);

    private final String endPoint = "/printers";

    private final List<InstalledPrinter> installedPrinters = new ArrayList<>();
    /**
     * Static and keyed by printer name. It is cleared and rebuilt on every refresh, under the lock
     * of the (single) controller, which its readers hold too.
     */
    private static final Map<String, InstalledPrinter> printerMap = new HashMap<>();
    private final PrintersInfo printersInfo = new PrintersInfo();

    private SelectedPrinter selectedPrinter = new SelectedPrinter();

    /**
     * Holds the most recently constructed controller. getInstance returns null before
     * construction.
     */
    private static PrinterController instance;
    private final Printer printer;

    protected PrinterController(Printer printer) {
        instance = this;

        this.printer = printer;
        // Runs the PowerShell query as soon as the controller is built.
        mapPrinterInfoToPrinter();
    }

    @GetMapping(endPoint)
    public ResponseEntity<?> getPrinters() {
        // The printer list is queried again on every GET.
        mapPrinterInfoToPrinter();
        printersInfo.setPrinters(installedPrinters);
        printersInfo.setSelected(selectedPrinter.getName());
        return new ResponseEntity<>(printersInfo, HttpStatus.OK);
    }

    @GetMapping(endPoint + "/selected")
    public synchronized ResponseEntity<?> getSelectedPrinter() {

        // If not already set, retrieve the selected printer from the preferences and set it
        if (selectedPrinter.getName() == null || selectedPrinter.getName().isEmpty()) {
            String printerName = Settings.getLabelPrinter();
            // An empty setting means no printer has been chosen yet.
            if(printerName.isEmpty()) {
                return new ResponseEntity<>("Please select a printer", HttpStatus.NOT_FOUND);
            } else {
                setSelected(printerName);
            }
        }

        // Checked against the last refresh, so a printer unplugged since then still counts as
        // available.
        if (!printerMap.containsKey(selectedPrinter.getName())) {
            return new ResponseEntity<>("Selected printer not available", HttpStatus.SERVICE_UNAVAILABLE);
        }

        InstalledPrinter installedPrinter = printerMap.get(selectedPrinter.getName());
        selectedPrinter.setConnection(installedPrinter.getPortName());
        selectedPrinter.setTapeWidth(printer.getTapeWidth()); //ask the printer for the tape width
        // A tape width of 0 from the printer is treated as offline.
        if (selectedPrinter.getTapeWidth() == 0)
            return new ResponseEntity<>("The configured printer is currently offline.", HttpStatus.SERVICE_UNAVAILABLE);

        // the model is taken from the driver name, starting at "MP"
        int index = installedPrinter.getDriverName().indexOf("MP");
        // Every map entry has a driver name containing "MP300", so index is never -1 here.
        selectedPrinter.setModel(installedPrinter.getDriverName().substring(index));

        List<String> templates;
        // 240, 180 and 120 get T1 to T3, 90 gets T2 and T3, and any other width gets no templates.
        if (selectedPrinter.getTapeWidth() == 240 || selectedPrinter.getTapeWidth() == 180 || selectedPrinter.getTapeWidth() == 120) {
            templates = Arrays.asList("T1", "T2", "T3");
            selectedPrinter.setTemplates(templates);
        } else if (selectedPrinter.getTapeWidth() == 90) {
            templates = Arrays.asList("T2", "T3");
            selectedPrinter.setTemplates(templates);
        } else
            selectedPrinter.setTemplates(new ArrayList<>());

        return new ResponseEntity<>(selectedPrinter, HttpStatus.OK);
    }

    /**
     * A null body or an unknown name gives 404. The whole request object replaces the selection,
     * and its name becomes the printer's default, as in setSelected.
     */
    @PutMapping(endPoint + "/selected")
    public synchronized ResponseEntity<?> setSelectedPrinter(@RequestBody SelectedPrinter selectedPrinter) {

        if (selectedPrinter == null || ! printerMap.containsKey(selectedPrinter.getName())) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }

        this.selectedPrinter = selectedPrinter;
        printer.setDefaultPrinter(selectedPrinter.getName());
        printersInfo.setSelected(selectedPrinter.getName());

        return new ResponseEntity<>(printersInfo, HttpStatus.OK);
    }

    /**
     * Only drivers matching 'Cytatix *' are queried, and only those containing "MP300" are kept.
     */
    public List<InstalledPrinter> getInstalledCytatixPrinters() {

        String powerShellCommand = "powershell \"(Get-Printer | Where-Object { $_.DriverName -like 'Cytatix *' } | Select-Object name, shareName, driverName, portName | ConvertTo-Json)\"";

        try {
            Process process = Runtime.getRuntime().exec(powerShellCommand);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder builder = new StringBuilder();
            String line;
            boolean first = true;
            boolean addedParen = false;

            while ((line = reader.readLine()) != null) {
                if (first) {

                    first = false;
                    // one item comes back as object rather than array
                    if (!line.contains("[")) {
                        builder.append("[");
                        addedParen = true;
                    }
                }
                builder.append(line);
            }

            // No output means no printers: the previous list is cleared.
            if (builder.isEmpty()) {
                installedPrinters.clear();
                return installedPrinters; // an empty list
            }

            if (addedParen)
                builder.append("]");

            ObjectMapper mapper = new ObjectMapper();

            // Jackson parse errors are IOExceptions, so they land in the catch below.
            InstalledPrinter[] printersInstalled = mapper.readValue(builder.toString(), InstalledPrinter[].class);

            // Cleared only after a successful parse. On IOException the previous list is returned.
            installedPrinters.clear(); // clear the previous list

            for (InstalledPrinter installedPrinter : printersInstalled) {
                if (installedPrinter.getDriverName().contains("MP300"))
                    installedPrinters.add(installedPrinter);
            }

        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }

        return installedPrinters;
    }

    private synchronized void mapPrinterInfoToPrinter() {
        // update the Printer mapping
        printerMap.clear();
        for (var installedPrinter : getInstalledCytatixPrinters()) {
            printerMap.put(installedPrinter.getName(), installedPrinter);
        }
    }

    public static PrinterController getInstance() {
        return instance;
    }

    /**
     * Updates the selected name and makes it the printer's default.
     */
    public synchronized void setSelected(String name) {
        this.selectedPrinter.setName(name);
        printer.setDefaultPrinter(this.selectedPrinter.getName());
    }
}
