/*
 * Rewrites instructions as each method streams through. Every visited method gets a wrapping
 * visitor whose visitMethodInsn compares the call's opcode, owner, name and descriptor. Only an
 * exact match is rewritten; all other instructions pass on unchanged.
 */
package insertcode.gradle.plugin.insertcodetool.util;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Replaces each call of TelephonyManager.getNetworkType() by code that drops the receiver and
 * yields 0 (NETWORK_TYPE_UNKNOWN), so the SecurityException that call throws without the
 * phone-state permission cannot happen.
 */
public class MapboxFixCrashClassAdapter extends ClassVisitor {

    public MapboxFixCrashClassAdapter(ClassVisitor cv) {
        super(Opcodes.ASM9, cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null) {
            return null;
        }
        return new MethodVisitor(Opcodes.ASM9, mv) {
            @Override
            public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
                if (opcode == Opcodes.INVOKEVIRTUAL && "android/telephony/TelephonyManager".equals(owner)
                        && "getNetworkType".equals(name) && "()I".equals(desc)) {
                    // The receiver is already on the stack and must be popped; pushing 0 then
                    // leaves the stack as the int-returning call would, so stack depth and later
                    // frames still hold.
                    super.visitInsn(Opcodes.POP);
                    super.visitInsn(Opcodes.ICONST_0);
                    return;
                }
                super.visitMethodInsn(opcode, owner, name, desc, isInterface);
            }
        };
    }
}
