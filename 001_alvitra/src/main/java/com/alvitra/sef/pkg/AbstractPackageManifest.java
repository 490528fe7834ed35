/*
 * Keeps an ordered list of package descriptors that callers address by package type and name, by
 * full name, or by a 1-based position. Lookups scan the list and return the first match or null,
 * and add does not check for duplicates. Positions shift as entries are inserted or removed.
 * Callers get only copies of the list, so they change it only through the add, insert, remove and
 * clear methods.
 */
package com.alvitra.sef.pkg;

import com.alvitra.repository.enums.PackageType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class AbstractPackageManifest {

  protected List<PackageDescriptor> packages = new ArrayList<PackageDescriptor>();

  public void clear() {
    packages.clear();
  }

  public boolean add(PackageDescriptor descriptor) {
    return packages.add(descriptor);
  }

  public void addAt(int position, PackageDescriptor descriptor) {
    // Positions are 1-based, so the normalized position is shifted down by one to get the list
    // index.
    packages.add(normalizePosition(position) - 1, descriptor);
  }

  /**
   * Any position outside 1..size+1 becomes size+1, meaning append; with 3 entries, 2 stays 2
   * (index 1), but 0 or 9 both become 4.
   */
  public int normalizePosition(int position) {
    return position > 0 && position <= packages.size() + 1 ? position : packages.size() + 1;
  }

  public boolean existsPackage(PackageType type, String name) {
    return get(type, name) != null;
  }

  public boolean existsPackage(String fullName) {
    return get(fullName) != null;
  }

  public PackageDescriptor get(PackageType type, String name) {
    return packages.stream()
                   .filter(pkg -> pkg.getPackageType() == type && pkg.getPackageName().equals(name))
                   .findFirst()
                   .orElse(null);
  }

  public PackageDescriptor get(String fullName) {
    return packages.stream()
                   .filter(pkg -> pkg.getFullName().equals(fullName))
                   .findFirst()
                   .orElse(null);
  }

  /**
   * Returns null rather than throwing when the position is outside 1..size.
   */
  public PackageDescriptor get(int position) {
    if (position > 0 && position <= packages.size()) {
      return packages.get(position - 1);
    }
    return null;
  }

  public int getPosition(PackageDescriptor descriptor) {
    // indexOf matches through PackageDescriptor.equals, which also compares loader flags, so a
    // descriptor with the same name but other flags is not found.
    int result = packages.indexOf(descriptor);
    // Keeps -1 for not found and otherwise turns the 0-based index into a 1-based position.
    return result == -1 ? result : result + 1;
  }

  /**
   * Matches the full name, not the bare package name, and removes only the first match.
   */
  public PackageDescriptor remove(String name) {
    Iterator<PackageDescriptor> iter = packages.iterator();
    while (iter.hasNext()) {
      PackageDescriptor descriptor = iter.next();
      if (descriptor.getFullName().equals(name)) {
        iter.remove();
        return descriptor;
      }
    }
    return null;
  }

  public int size() {
    return packages.size();
  }

  public List<String> listPackages() {
    return packages.stream()
                   .map(PackageDescriptor::getFullName)
                   .collect(Collectors.toList());
  }

  public List<PackageDescriptor> getPackages() {
    // A copy is returned, so changing it does not change the manifest.
    return new ArrayList<PackageDescriptor>(packages);
  }

}
