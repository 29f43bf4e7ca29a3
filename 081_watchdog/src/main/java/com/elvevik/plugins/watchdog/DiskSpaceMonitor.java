/*
 * Collects free-space figures once a minute for the file stores behind the filesystem root, the
 * home, temp and working directories, and raises an alert when any store has 15% or less free.
 * check() rebuilds the shared stats list under a lock on that list. query() copies the matching
 * entries under the same lock and then builds the alert from the copy. Each directory is first
 * reduced to its mount point, so several directories on one store are reported once.
 */
package com.elvevik.plugins.watchdog;

import com.elvevik.api.ui.Html;
import com.elvevik.plugins.alerts.Alert;
import com.elvevik.plugins.alerts.AlertType;
import com.elvevik.plugins.alerts.Monitor;
import com.elvevik.utils.BootstrapComponents;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiskSpaceMonitor implements Monitor {
	
	/**
	 * pc is usable space as a whole percentage of total; used is total minus usable.
	 */
	private record DiskStat(Path path, FileStore store, int pc, long total, long used, long free) {
		
	}

	/**
	 * Thresholds are percentages of free space: at or below WARN_PERCENT gives a warning, and at
	 * or below ERROR_PERCENT gives an error.
	 */
	private static final int WARN_PERCENT = 15;
	private static final int ERROR_PERCENT = 5;
	
	private static final Logger LOG = LoggerFactory.getLogger(DiskSpaceMonitor.class);

	@Autowired
	private WatchdogService watchdogService;
	
	private final List<DiskStat> stats = new ArrayList<>();
	
	@PostConstruct
	private void setup() {			
		// Runs check at once, then one minute after each run ends; until the first run fills
		// stats, query reports nothing.
		watchdogService.getScheduler().scheduleWithFixedDelay(this::check, 0, 1, TimeUnit.MINUTES);
	}

	@Override
	public Scope scope() {
		return Scope.SYSTEM;
	}

	@Override
	public Optional<Alert> query() {
		
		List<DiskStat> show;
		synchronized(stats) {
			show = stats.stream().filter(en -> en.pc <= WARN_PERCENT).toList();
		}
		if(show.isEmpty())
			return Optional.empty();
			
		var lowest = show.stream().filter(en -> en.pc <= ERROR_PERCENT).toList();
		
		var lowestPc = show.stream().mapToInt(DiskStat::pc).min().orElse(100);
		var type = AlertType.WARNING;
		if(lowestPc <= ERROR_PERCENT)
			type = AlertType.ERROR;
		
		var bldr = new Alert.Builder().icon("fa-hard-drive").bundle("watchdog").type(type);
		
		String clazz;
		if(type == AlertType.ERROR) {
			// The error text counts only stores at or below 5%, while the list below still shows
			// every store at or below 15%.
			bldr.contentArguments(lowest.size(), ERROR_PERCENT);
			bldr.resourceKey("alert.veryLowDiskSpace");
			clazz = "danger";
		}
		else {
			bldr.contentArguments(show.size(), WARN_PERCENT);
			bldr.resourceKey("alert.lowDiskSpace");
			clazz = "warning";
		}
		
		var ul = Html.ul("list-group", "list-group-flush");

		
		/* Add each to the accessory */
		show.stream().forEach(stat -> {

			var row = Html.div("row");
			
			var text = Html.div("col-4").html(stat.path.toString());
			
			// The bar colour follows the overall alert type, so a store at 12% is drawn as
			// "danger" whenever another store is at 5% or less.
			var bar = BootstrapComponents.progressBar(100, stat.pc, clazz);
			
			var barbox = Html.div("col-6");
			barbox.appendChild(bar);
			
			var pc = Html.div("col-2");
			pc.html(String.format("%d%%", stat.pc));

			row.appendChild(text);
			row.appendChild(barbox);
			row.appendChild(pc);
			
			var li = Html.li("list-group-item", "container-fluid"); 
			li.appendChild(row);
			
			ul.appendChild(li);
		});

		bldr.accessory(ul);

		bldr.dismission(Alert.Dismission.RESTART);
		return Optional.of(bldr.build());
	}

	
	private void check() {
		synchronized(stats) {
			// Clearing first means a store that now fails with IOException drops out rather than
			// keeping its old figure.
			stats.clear();
			// distinct() after mountOf removes duplicates, for example when home and the working
			// directory share one mount.
			Arrays.asList(
				File.separator,
				System.getProperty("user.home"),
				System.getProperty("java.io.tmpdir"),
				System.getProperty("user.dir")
			).
			stream().
			map(name -> Path.of(name)).
			map(DiskSpaceMonitor::mountOf).
			distinct().
			forEach(path -> {
				try {
					var store = Files.getFileStore(path);
					var total = store.getTotalSpace();
					var free = store.getUsableSpace();
					// Example: 4 GB usable of 100 GB gives pc 4, an error; 15.9 GB gives 15,
					// because the cast truncates, and that warns.
					stats.add(
						new DiskStat(path, store, (int)((double)free / (double)total * 100d), total, total - free, free)
					);
				} catch(IOException ioe) {
					LOG.error("Failed to get disk stats.", ioe);
				}
			});
		}
	}
	
	/**
	 * Walks up the absolute path while each parent is on the same FileStore and keeps the last one
	 * that is. Example: if /home is its own store, /home/u gives /home. On IOException the input
	 * path is returned unchanged.
	 */
	private static Path mountOf(Path p) {		
		try {
			var fs = Files.getFileStore(p);
			var temp = p.toAbsolutePath();
			var mountp = temp;
			while((temp = temp.getParent()) != null) {
				if(!fs.equals(Files.getFileStore(temp)))
					break;
				else
					mountp = temp;
			}
			return mountp;
		}
		catch(IOException ioe) {
			return p;
		}
	}

}
