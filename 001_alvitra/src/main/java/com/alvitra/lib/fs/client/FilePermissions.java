/*
 * Models Unix-style access rights as three Permission values, for user, group and others, plus a
 * sticky bit. It converts them among a packed short, a nine-character rwx string and a set of
 * PosixFilePermission values. Each Permission's ordinal is its three-bit octal digit, with read as
 * 4, write as 2 and execute as 1. Every conversion in the class relies on that ordering.
 */
package com.alvitra.lib.fs.client;

import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

public class FilePermissions {
    /**
     * Constants are declared in bit order, so ordinal() equals the octal digit: READ_EXECUTE is
     * ordinal 5, binary 101, name "r-x". Reordering them would break the bit tests, create,
     * fromShort and toShort.
     */
    public enum Permission {
        NONE("---"),
        EXECUTE("--x"),
        WRITE("-w-"),
        WRITE_EXECUTE("-wx"),
        READ("r--"),
        READ_EXECUTE("r-x"),
        READ_WRITE("rw-"),
        ALL("rwx");

        private final String name;

        private Permission(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean canExecute() {
            // Tests the lowest bit of the ordinal. For example, WRITE_EXECUTE (3, binary 011) can
            // execute and write but not read.
            return (ordinal() & 0b1) == 1;
        }

        public boolean canWrite() {
            return (ordinal() & 0b10) == 2;
        }

        public boolean canRead() {
            return (ordinal() & 0b100) == 4;
        }

        public static Permission create(boolean read, boolean write, boolean execute) {
            // Builds the ordinal from the flags, so create(true, false, true) gives 0b101 = 5,
            // which is READ_EXECUTE.
            byte mode = 0;
            if (execute) {
                mode |= 0b1;
            }
            if (write) {
                mode |= 0b10;
            }
            if (read) {
                mode |= 0b100;
            }
            return values()[mode];
        }

        public static Permission create(byte mode) {
            // A value outside 0 to 7 would index past the eight constants, so it is rejected
            // first.
            if (mode < 0 || mode > 7) {
                throw new RuntimeException("mode should be in range [0,7].");
            }
            return values()[mode];
        }

        public static Permission create(String permission) {
            // Matching is exact and case-sensitive against the rwx names, so "R--" or "rw" ends in
            // IllegalArgumentException.
            for (Permission p : Permission.values()) {
                if (p.getName().equals(permission)) {
                    return p;
                }
            }
            throw new IllegalArgumentException("Invalid persmission " + permission + ".");
        }
    }

    private FilePermissions.Permission userPermission;
    private FilePermissions.Permission groupPermission;
    private FilePermissions.Permission otherPermission;
    private boolean stickyBit;

    public FilePermissions(FilePermissions.Permission userPermission, FilePermissions.Permission groupPermission, FilePermissions.Permission otherPermission) {
        set(userPermission, groupPermission, otherPermission, false);
    }

    public FilePermissions(short mode) {
        fromShort(mode);
    }

    /**
     * The low nine bits hold the user, group and other digits from high to low, bit 9 is the
     * sticky bit, and higher bits are masked away. Example: 0b1111101101 gives user 7 (ALL), group
     * 5 and other 5 (READ_EXECUTE), with sticky true.
     */
    private void fromShort(short n) {
        FilePermissions.Permission[] v = FilePermissions.Permission.values();
        set(v[(n >>> 6) & 0b111], v[(n >>> 3) & 0b111], v[n & 0b111], ((n >>> 9) & 0b1) == 1);
    }

    private void set(FilePermissions.Permission userPermission, FilePermissions.Permission groupPermission, FilePermissions.Permission otherPermission, boolean stickyBit) {
        this.userPermission = userPermission;
        this.groupPermission = groupPermission;
        this.otherPermission = otherPermission;
        this.stickyBit = stickyBit;
    }

    /**
     * 0b111111111 unpacks to rwxrwxrwx with no sticky bit; getDirDefault returns the same value.
     */
    public static FilePermissions getDefault() {
        return new FilePermissions((short)0b111111111);
    }

    public static FilePermissions getDirDefault() {
        return new FilePermissions((short)0b111111111);
    }

    /**
     * 0b110110110 unpacks to rw-rw-rw-.
     */
    public static FilePermissions getFileDefault() {
        return new FilePermissions((short)0b110110110);
    }

    public static FilePermissions parse(String permissions) {
        // Accepts nine characters, or ten with a leading type character that is dropped without
        // inspection, as in "-rw-r--r--". Null or any other length is rejected.
        if (permissions == null || (permissions.length() != 9 && permissions.length() != 10)) {
            throw new IllegalArgumentException("Invalid persmissions, should in format -rwxrwxrwx.");
        }

        if (permissions.length() == 10) {
            permissions = permissions.substring(1);
        }

        // Each three-character slice must exactly match a Permission name. A failure from create
        // is rethrown with the format message, and the sticky bit is always left false.
        try {
            return new FilePermissions(
                    Permission.create(permissions.substring(0, 3)),
                    Permission.create(permissions.substring(3, 6)),
                    Permission.create(permissions.substring(6, 9)));
        } catch (Exception exception){
            throw new IllegalArgumentException("Invalid permissions, should be in format -rwxrwxrwx.");
        }
    }

    public static FilePermissions fromPosixFilePermissions(Set<PosixFilePermission> permissions) {
        // Each group's three POSIX flags are passed in read, write, execute order; the result has
        // no sticky bit.
        return new FilePermissions(
                Permission.create(permissions.contains(PosixFilePermission.OWNER_READ), permissions.contains(PosixFilePermission.OWNER_WRITE), permissions.contains(PosixFilePermission.OWNER_EXECUTE)),
                Permission.create(permissions.contains(PosixFilePermission.GROUP_READ), permissions.contains(PosixFilePermission.GROUP_WRITE), permissions.contains(PosixFilePermission.GROUP_EXECUTE)),
                Permission.create(permissions.contains(PosixFilePermission.OTHERS_READ), permissions.contains(PosixFilePermission.OTHERS_WRITE), permissions.contains(PosixFilePermission.OTHERS_EXECUTE)));
    }

    public FilePermissions.Permission getUserPermission() {
        return userPermission;
    }

    public void setUserPermission(FilePermissions.Permission userPermission) {
        this.userPermission = userPermission;
    }

    public Permission getGroupPermission() {
        return groupPermission;
    }

    public void setGroupPermission(FilePermissions.Permission groupPermission) {
        this.groupPermission = groupPermission;
    }

    public FilePermissions.Permission getOtherPermission() {
        return otherPermission;
    }

    public void setOtherPermission(FilePermissions.Permission otherPermission) {
        this.otherPermission = otherPermission;
    }

    public boolean isStickyBit() {
        return stickyBit;
    }

    public void setStickyBit(boolean stickyBit) {
        this.stickyBit = stickyBit;
    }

    @Override
    public String toString() {
        // Produces nine characters with no type prefix and no sticky bit. parse accepts this
        // output, but the sticky bit is lost in the round trip.
        return userPermission.getName() + groupPermission.getName() + otherPermission.getName();
    }

    public short toShort() {
        // Inverse of fromShort: rw-r--r-- packs to 0b110100100 = 420 (octal 644), plus 512 when
        // the sticky bit is set.
        int s = (stickyBit ? 1 : 0) << 9;
        s |= userPermission.ordinal() << 6;
        s |= groupPermission.ordinal() << 3;
        s |= otherPermission.ordinal();
        return (short)s;
    }

    public Set<PosixFilePermission> toPosixFilePermissions() {
        // The sticky bit has no PosixFilePermission counterpart, so the returned set does not
        // carry it.
        Set<PosixFilePermission> result = new HashSet<>();
        if (getUserPermission().canRead()) {
            result.add(PosixFilePermission.OWNER_READ);
        }
        if (getUserPermission().canWrite()) {
            result.add(PosixFilePermission.OWNER_WRITE);
        }
        if (getUserPermission().canExecute()) {
            result.add(PosixFilePermission.OWNER_EXECUTE);
        }
        if (getGroupPermission().canRead()) {
            result.add(PosixFilePermission.GROUP_READ);
        }
        if (getGroupPermission().canWrite()) {
            result.add(PosixFilePermission.GROUP_WRITE);
        }
        if (getGroupPermission().canExecute()) {
            result.add(PosixFilePermission.GROUP_EXECUTE);
        }
        if (getOtherPermission().canRead()) {
            result.add(PosixFilePermission.OTHERS_READ);
        }
        if (getOtherPermission().canWrite()) {
            result.add(PosixFilePermission.OTHERS_WRITE);
        }
        if (getOtherPermission().canExecute()) {
            result.add(PosixFilePermission.OTHERS_EXECUTE);
        }
        return result;
    }

    public static void main(String [] args) {
        // Prints the names for no flags, read only, write only, execute only and all flags: "---",
        // "r--", "-w-", "--x", "rwx".
        System.out.println(Permission.create(false, false, false).getName());
        System.out.println(Permission.create(true, false, false).getName());
        System.out.println(Permission.create(false, true, false).getName());
        System.out.println(Permission.create(false, false, true).getName());
        System.out.println(Permission.create(true, true, true).getName());
    }
}
