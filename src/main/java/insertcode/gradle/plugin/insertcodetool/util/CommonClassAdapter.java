package insertcode.gradle.plugin.insertcodetool.util;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Wraps the body of each void method, other than constructors and the static initializer, in a
 * catch of java/lang/Throwable whose handler returns, so an exception thrown there no longer
 * crashes the app.
 */
public class CommonClassAdapter extends ClassVisitor {

    private String owner;

    public CommonClassAdapter(ClassVisitor cv) {
        super(Opcodes.ASM9, cv);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        owner = name;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null || "<init>".equals(name) || "<clinit>".equals(name) || !desc.endsWith(")V")) {
            return mv;
        }
        final Object[] locals = InsertCodeToMethodAdapter.frameLocals((access & Opcodes.ACC_STATIC) != 0, owner, desc);
        return new MethodVisitor(Opcodes.ASM9, mv) {
            private final Label start = new Label();

            @Override
            public void visitCode() {
                super.visitCode();
                visitLabel(start);
            }

            @Override
            public void visitMaxs(int maxStack, int maxLocals) {
                Label end = new Label();
                Label handler = new Label();
                visitLabel(end);
                visitLabel(handler);
                visitFrame(Opcodes.F_NEW, locals.length, locals, 1, new Object[]{"java/lang/Throwable"});
                visitInsn(Opcodes.POP);
                visitInsn(Opcodes.RETURN);
                // Added last, so the method's own handlers still come first in the table.
                visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
                super.visitMaxs(maxStack, maxLocals);
            }
        };
    }
}
